package com.galdarix.sgj.wheeldialog;

/**
 * 滚轮选择对话框。AlipayActivity only declares a field of this type and never builds one, so this
 * is the bare type; the screens that open the picker give it its members.
 */
public class Select {
}
