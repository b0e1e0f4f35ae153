/*
 * Plain mutable holder for a lamp's state: three brightness values, a pattern number and red,
 * green and blue levels, each an int read and written only through its own getter and setter.
 */
package com.lorvovel.sdk;

// Base of Query: the lamp values and their getters/setters
public class Essential {
	private int whiteLampBrightness; //白灯亮度
	private int colorLampBrightness; //彩灯亮度
	private int mixedLampBrightness; //混合模式亮度
	private int lampPattern;         //灯光模式
	/**
	 * The three colour channels are kept as separate ints rather than one packed colour, so each
	 * channel is set on its own.
	 */
	private int red;                 //红灯颜色数据
	private int green;               //绿灯颜色数据
	private int blue;                //蓝灯颜色数据

	public int getWhiteLampBrightness() {
		return whiteLampBrightness;
	}

	/**
	 * Setters store any int as given, with no range check, so callers must keep values within what
	 * the lamp accepts.
	 */
	public void setWhiteLampBrightness(int whiteLampBrightness) {
		this.whiteLampBrightness = whiteLampBrightness;
	}

	public int getColorLampBrightness() {
		return colorLampBrightness;
	}

	public void setColorLampBrightness(int colorLampBrightness) {
		this.colorLampBrightness = colorLampBrightness;
	}

	public int getMixedLampBrightness() {
		return mixedLampBrightness;
	}

	public void setMixedLampBrightness(int mixedLampBrightness) {
		this.mixedLampBrightness = mixedLampBrightness;
	}

	public int getLampPattern() {
		return lampPattern;
	}

	public void setLampPattern(int lampPattern) {
		this.lampPattern = lampPattern;
	}

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		this.red = red;
	}

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}
}
