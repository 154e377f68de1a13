package com.galdarix.sgj.bean;

/**
 * One withdrawal. withdrawType 10 = Alipay; createDate is epoch ms.
 */
public class RmbWithdrawRecord {
	public Integer userRmbWithdrawId;
	public String rmbCount;
	public Integer withdrawType;
	public String withdrawTypeName;
	public String withdrawalPayEmail;
	public String wxReUserName;
	public String resultTypeName;
	public Long createDate;
}
