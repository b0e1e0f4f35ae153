/*
 * Keeps the lamp controller's current settings in one shared object and turns each setting change
 * or query into an 11-byte packet sent over Bluetooth. Each public Query or process method first
 * updates the mode, brightness, colour, special command or parameter, then calls sendDataQuery.
 * sendDataQuery masks each value to a byte, adds a one-byte checksum, frames the packet with 0xC0
 * and 0xCC, and sends it only when a connection is up. The special command and parameter are reset
 * after every packet, so a query or start request affects that packet alone.
 */
package com.lorvovel.sdk;

public class Query extends Essential {
	//----------------单例模式
	private static Query query = null;
	private Query() { //私有化构造方法
		super();
		this.setWhiteLampBrightness(100); //当前白灯亮度
		this.setColorLampBrightness(100); //当前彩灯亮度
		this.setLampPattern(0);           //当前模式
		this.setRed(255);                 //当前红灯颜色数据
		this.setGreen(255);               //当前绿灯颜色数据
		this.setBlue(255);                //当前蓝灯颜色数据
        this.setSpc(SPC_default);         //设置为标准状态保持当前数据
        this.setParameter(PARAMETER_NO);  //设置为询问无关指令
	}
	
	private Query(int whiteLamp, int colorLamp, int mode, int red,
			int green, int blue) {
		super();
		this.setWhiteLampBrightness(whiteLamp); //当前白灯亮度
		this.setColorLampBrightness(colorLamp); //当前彩灯亮度
		this.setLampPattern(mode);           //当前模式
		this.setRed(red);                 //当前红灯颜色数据
		this.setGreen(green);               //当前绿灯颜色数据
		this.setBlue(blue);                //当前蓝灯颜色数据
        this.setSpc(SPC_default);         //设置为标准状态保持当前数据
        this.setParameter(PARAMETER_NO);  //设置为询问无关指令
	}
	
	//------
	//获得单例对象
	public static Query getInstance() {
		if(query == null) {
			query = new Query();
		}
		return query;
	}
	
	/**
	 * The arguments are used only when no instance exists yet; once either getInstance has created
	 * the object, later calls return it and ignore their arguments.
	 */
	public static Query getInstance(int whiteLamp, int colorLamp, int mode, int red,
			int green, int blue) {
		if(query == null) {
			query = new Query(whiteLamp, colorLamp, mode, red, 
					green, blue);
		}
		return query;
	}
	
	//----------------------------------------------------------------
	private final int PARAMETER_NO = 0;    //无关状态
	private final int PARAMETER_STATE = 1; //当前灯光状态；
	private final int PARAMETER_INFO = 2; //设备信息；
	private final int PARAMETER_TIME = 3; //设备时间；
	
	private final int SPC_default = 0;
	private final int SPC_Start = 1;
	
	/* 混合模式下发送的固定RGB值 */
	private int defaultRed = 76; 
	private int defaultGreen = 150;
	private int defaultBlue = 28;
	
	public int getSpc() {
		return spc;
	}

	public void setSpc(int spc) {
		this.spc = spc;
	}
	
	public int getParameter() {
		return parameter;
	}

	public void setParameter(int parameter) {
		this.parameter = parameter;
	}

	private int whiteLampBrightness; //白灯亮度
	private int colorLampBrightness; //彩灯亮度
	private int lampPattern;         //灯光模式 
	/**
	 * Only sendDataQuery writes red, green and blue, and only in modes 1 and 2, so they stay 0
	 * until such a packet is built; a mode 0 packet repeats the last colour sent.
	 */
	private int red;                 //红灯颜色数据
	private int green;               //绿灯颜色数据
	private int blue;                //蓝灯颜色数据
	private int spc;               //特定指令
	private int parameter;       //参数
	private int sum;               //校验码

	//------------------------------------------------------------------
	/**
	 * 发送设备信息指令
	 */
	public void QueryInfo() {
		this.setParameter(PARAMETER_INFO);
		sendDataQuery();
	}
	
	/**
	 * 发送设备灯光状态指令
	 */
	public void QueryState() {
		this.setParameter(PARAMETER_STATE);
		sendDataQuery();
	}
	
	/**
	 * 发送设备时间指令
	 */
	public void QueryTime() {
		this.setParameter(PARAMETER_TIME);
		sendDataQuery();
	}
	
	/**
	 * 设置亮度并发送数据
	 * 
	 * @param brightnessEdited
	 */
	public void processWhiteLampBrightness(int brightnessEdited) {
		// Mode 0 stores the plain white brightness and mode 2 stores the mixed brightness; in mode
		// 1 the value is dropped, but a packet with the unchanged state is still sent.
		if (this.getLampPattern() == 0) {
			this.setWhiteLampBrightness(brightnessEdited);
		}
		else if (this.getLampPattern() == 2){
			this.setMixedLampBrightness(brightnessEdited);
		}
		sendDataQuery();
	}
	
	public void processColorLampBrightness(int brightnessEdited) {
		this.setColorLampBrightness(brightnessEdited);
		sendDataQuery();
	}
	
	/**
	 * 设置亮度并发送数据
	 * 
	 * @param whiteBrightness, rgbBrightness
	 */
	public void processLampBrightness(int whiteBrightness, int rgbBrightness) {
		if (this.getLampPattern() == 0) {
			this.setWhiteLampBrightness(whiteBrightness);
		}
		else if (this.getLampPattern() == 2){
			this.setMixedLampBrightness(whiteBrightness);
		}
		this.setColorLampBrightness(rgbBrightness);
		sendDataQuery();
	}
	
	/**
	 * 设置灯光模式并发送数据,
	 * 
	 * @param lampPattern
	 */
	public void processLampPattern(int lampPattern) {
		this.setLampPattern(lampPattern);
		sendDataQuery();
	}
	
	/**
	 * 设置RGB_R数据,
	 * 
	 * @param R
	 */
	public void processLampRGB_R(int R) {
		// Any single-channel change forces mode 1, because sendDataQuery copies the caller's RGB
		// only in that mode.
		this.setLampPattern(1);
		this.setRed(R);
		sendDataQuery();
	}
	
	/**
	 * 设置RGB_G数据,
	 * 
	 * @param G
	 */
	public void processLampRGB_G(int G) {
		this.setLampPattern(1);
		this.setGreen(G);
		sendDataQuery();
	}
	
	/**
	 * 设置RGB_B数据,
	 * 
	 * @param B
	 */
	public void processLampRGB_B(int B) {
		this.setLampPattern(1);
		this.setBlue(B);
		sendDataQuery();
	}
	
	/**
	 * 设置RGB，
	 */
	public void processLampRGB(int R, int G, int B) {
		this.setLampPattern(1);
		this.setRed(R);
		this.setGreen(G);
		this.setBlue(B);
		sendDataQuery();
	}
	
	/**
	 * 初始化发送数据
	 */
	public void processDefaultStartSpc() {
		// The start flag applies to this one packet, since sendDataQuery sets it back to 0
		// afterwards.
		this.setSpc(SPC_Start);
		sendDataQuery();
	}
	/**
	 * 初始化发送数据
	 */
	public void processDefaultStartSpc(int mode, int r, int g, int b, int whiteLampBrightness) {
		this.setLampPattern(mode);
		if (mode == 0) {
			this.setWhiteLampBrightness(whiteLampBrightness);
		}
		else if (mode == 1) {
			// In mode 1 the brightness argument sets the colour brightness despite its name, and
			// any mode other than 0 or 1 is treated as mixed.
			this.setColorLampBrightness(whiteLampBrightness);
			this.setRed(r);
			this.setGreen(g);
			this.setBlue(b);
		}
		else {
			this.setMixedLampBrightness(whiteLampBrightness);
		}
		this.setSpc(SPC_Start);
		sendDataQuery();
	}
	
	/**
	 * 设置灯光并发送数据
	 */
	public void processLamp(int mode, int lampBrightness) {
		this.setLampPattern(mode);
		if (mode == 0) {
			this.setWhiteLampBrightness(lampBrightness);
		}
		else if (mode == 1) {
			this.setColorLampBrightness(lampBrightness);
		}
		else {
			this.setMixedLampBrightness(lampBrightness);
		}
		sendDataQuery();
	}
	
	/**
	 * 设置灯光并发送数据
	 */
	public void processLamp(int mode, int r, int g, int b) {
		this.setLampPattern(mode);
		// Colour is stored only for mode 1; in other modes r, g and b are ignored, and the packet
		// carries the brightness values already held.
		if (mode == 1) {
			this.setRed(r);
			this.setGreen(g);
			this.setBlue(b);
		}
		sendDataQuery();
	}
	
	/**
	 * 设置灯光并发送数据
	 */
	public void processLamp(int mode, int lampBrightness, int r, int g, int b) {
		this.setLampPattern(mode);
		if (mode == 0) {
			this.setWhiteLampBrightness(lampBrightness);
		}
		else if (mode == 1) {
			this.setColorLampBrightness(lampBrightness);
			this.setRed(r);
			this.setGreen(g);
			this.setBlue(b);
		}
		else {
			this.setMixedLampBrightness(lampBrightness);
		}
		sendDataQuery();
	}
	
	
	/**
	 * 发送数据包至蓝牙
	 */
	private void sendDataQuery() {
		
		/* 白灯亮度 */
		whiteLampBrightness = this.getWhiteLampBrightness() & 0xFF;
		
		// Mode 2 sends the mixed brightness in the white-brightness byte. Masking keeps only the
		// low 8 bits, so 300 becomes 44.
		if (this.getLampPattern() == 2) {
			whiteLampBrightness = this.getMixedLampBrightness() & 0xFF;
		}
		
		/* 彩灯亮度 */
		colorLampBrightness = this.getColorLampBrightness() & 0xFF;
		/* 灯光模式 */
		lampPattern = this.getLampPattern() & 0xFF;
		/* RGB */
		if (this.getLampPattern() == 1) {
			red = this.getRed() & 0xFF;
			green = this.getGreen() & 0xFF;
			blue = this.getBlue() & 0xFF;
		}
		if (this.getLampPattern() == 2) {
			red = defaultRed & 0xFF;
			green = defaultGreen & 0xFF;
			blue = defaultBlue & 0xFF;
		}
		
		/* 特定指令 */
		spc = this.getSpc() & 0xFF;
		
		/* 参数 */
		parameter = this.getParameter() & 0xFF;
		
		/*校验码*/
		sum = (whiteLampBrightness + colorLampBrightness + lampPattern + red + green 
				+ blue + spc + parameter)  & 0xFF;
		
		// The checksum is the low byte of the sum of the eight payload values. For example, mode 2
		// with mixed brightness 50, colour brightness 100, spc 0 and parameter 0 gives
		// 50+100+2+76+150+28 = 406, and 406 & 0xFF = 150. The trace prints the values in decimal
		// between the literal C0 and CC markers.
		System.out.println("C0 "+whiteLampBrightness+" "+colorLampBrightness+" "+lampPattern+" "+red+" "
								+green+" "+blue+" "+spc+" "+parameter+" "+sum+" CC");

		// Byte order is header 0xC0, white brightness, colour brightness, mode, red, green, blue,
		// special command, parameter, checksum and trailer 0xCC.
		byte bytesQuery[] = { 
				(byte)0xC0, (byte)(whiteLampBrightness & 0xFF), (byte)(colorLampBrightness & 0xFF),
				(byte)(lampPattern & 0xFF) , (byte)(red & 0xFF) , 
				(byte)(green & 0xFF) , (byte)(blue & 0xFF), (byte)(spc & 0xFF), (byte)(parameter & 0xFF),
				(byte)(sum & 0xFF) , (byte)0xCC };

		//发送数据
		if (BluetoothClass.getBluetoothClass() != null
				&& BluetoothClass.getBluetoothClass()
						.getBluetoothConnectedState() == 1) {
			
			// If no Bluetooth object exists or its connected state is not 1, the packet is dropped
			// without any error.
			BluetoothClass.getBluetoothClass().sendData(bytesQuery);
			
		}
		
		// The reset runs whether or not the packet went out, so a query or start flag is not
		// carried into the next packet.
		this.setSpc(SPC_default);
		this.setParameter(PARAMETER_NO);
	}

}
