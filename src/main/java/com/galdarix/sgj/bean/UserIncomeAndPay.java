/*
 * Holds the income or payment totals as text beside the records they summarize; with getters only,
 * nothing here recomputes the totals.
 */
package com.galdarix.sgj.bean;

import java.util.List;

/**
 * Reply of getInList / getOutList.
 */
public class UserIncomeAndPay {
	private String allIncomeCount;
	private String allPayCount;
	private List<UserGoldRecord> records;

	public String getAllIncomeCount() {
		return allIncomeCount;
	}

	public String getAllPayCount() {
		return allPayCount;
	}

	public List<UserGoldRecord> getRecords() {
		return records;
	}
}
