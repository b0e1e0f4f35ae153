/*
 * Holds one saved tag's five text fields, as BluetoothSQLiteClass reads them from and writes them
 * to a row.
 */
package com.lorvovel.entity;

/**
 * A saved tag: one row of BluetoothSQLiteClass.
 */
public class Bluetooth {

	private String name;
	/**
	 * The address is the row key: BluetoothSQLiteClass keeps it unique and updates and deletes by
	 * it.
	 */
	private String address;
	private String toux;// 头像 (avatar path)
	private String isBind;// "yes"/"no"
	private String isLost;// "yes"/"no"

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getToux() {
		return toux;
	}

	public void setToux(String toux) {
		this.toux = toux;
	}

	public String getIsBind() {
		return isBind;
	}

	public void setIsBind(String isBind) {
		this.isBind = isBind;
	}

	public String getIsLost() {
		return isLost;
	}

	public void setIsLost(String isLost) {
		this.isLost = isLost;
	}
}
