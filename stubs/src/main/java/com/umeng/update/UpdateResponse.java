/*
 * Stand-in for the Umeng update SDK's description of a newer version. The stand-in never knows a
 * newer version, so none is ever built.
 */
package com.umeng.update;

public class UpdateResponse {
}
