/*
 * Packs a fixed array of device data points into one byte buffer for the protocol. On the first
 * Serialize it lays out every point in a fixed order: read-write points, then read-only points,
 * then one bit per alarm point, then one bit per fault point. Within each of the first two groups,
 * booleans take one bit each, enums are packed by their bit length, and numeric and binary values
 * follow on whole bytes. The layout also gives each point the seq number used by
 * getDataPointBySeq. Setters change values by name and raise a modified flag that only
 * resetModifyFlag clears.
 */
package gizwits.protocol;

import gizwits.device.Util;
import gizwits.protocol.DataPoint.DataGroup;
import gizwits.protocol.DataPoint.DataType;

/**
 * @ClassName DataPointManager
 * @Description 所有操作的数据管理类
 */
public class DataPointManager {
	/**
	 * Every slot must be filled before layout or lookups, because those loops read each element
	 * without a null check.
	 */
	DataPoint[] dataPoints = null;
	/**
	 * Layout cursors shared by the calculate methods; each group continues from the byteOffset the
	 * previous group left.
	 */
	int byteOffset = 0;
	int bitOffset = 0;
	/**
	 * Cached buffer size; 0 means the layout has not run yet, so it is computed once and later
	 * value changes never move offsets.
	 */
	int byteLength = 0;
	
	boolean modifyFlag = false;	//标记发生了变化
	/**
	 * Count of read-write points, whose seq values run 0..n-1; stays 0 until Serialize first runs
	 * the layout.
	 */
	int readwritePointNum = 0;
	
	public DataPointManager(int number){
		dataPoints = new DataPoint[number];
	}
	
	/**
	 * id must be below the size given to the constructor; a negative id fails at the array store
	 * instead.
	 */
	public void setDataPoint(int id,DataPoint dp) throws Exception{
		if(id >= dataPoints.length){
			throw new Exception("Beyond the size.");
		}
		dataPoints[id] = dp;
	}
	
	//功能：查询可读写数据点个数
	//返回：点个数
	public int  getReadWritePointNumber(){
		return readwritePointNum;
	}
	
	//功能：根据序列号查询dpoint
	//返回：查询到的对象
	public DataPoint getDataPointBySeq(int seq){
		// seq values are assigned only by the layout, so lookups are meaningful only after the
		// first Serialize; returns null when nothing matches.
		for(DataPoint pt: dataPoints ){
			if(pt.seq == seq){
				return pt;
			}
		}
		return null;
	}
	
	//功能：序列化
	//返回：数据流数组
	public byte[] Serialize(){
		if(byteLength == 0){
			byteLength = initDataPointStatusOffset();
		}
		// A fresh zeroed buffer is needed on each call because setBit ORs bits into it rather than
		// overwriting them.
		byte [] buffer = new byte[byteLength];
		
		for(DataPoint pt: dataPoints){
			if (pt != null) {
				//将数据点放入缓冲区，放入时将数据点属性值和缓冲区位置互相联系起来
				setByte(buffer,pt);		
			}
		}
		return buffer;
	}
	
	//功能：设置布尔类型数据点的数值
	//参数：数据点名称和布尔值
	public void setPointValue(String name,boolean value) throws Exception{
		for(DataPoint pt: dataPoints ){
			if(pt.name.equals(name)){
				int newValue = value ?1:0;
				// Compares against the stored value truncated to int, so only a real change
				// between 0 and 1 raises the flag.
				if(newValue != (int)pt.dValue){
				modifyFlag = true;					
				}
				pt.dValue = value ? 1 :0;
				return;
			}
		}
		throw new Exception("Point is not found : " + name);
	}

	//功能：设置数据点数值，和上面函数功能相似
	//参数：数据点名称，数据值
	public void setPointValue(String name,double value) throws Exception{
		for(DataPoint pt: dataPoints ){
			if(pt.name.equals(name)){
				// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
				// decides whether the flag is raised.
				if(Double.compare(value, pt.dValue) != 0){
					modifyFlag = true;					
				}
				pt.dValue = value;
				return;
			}
		}
		throw new Exception("Point is not found : " + name);
	}

	//是否被修改
	public boolean isModified(){
		return modifyFlag;
	}
	
	//重置修改标志
	public void resetModifyFlag(){
		modifyFlag = false;
	}

	//功能：将数据存入数据缓存
	//参数：设备数据缓存，字节偏移量，比特偏移量，数据的长度（比特），要写入的值
	//返回：无
	void setBit(byte [] buffer,int byteOffset,int bitOffset,int bitLen,int src){
		//判断src是否跨越字节
		if(Util.isAcrossByte(bitOffset, bitLen)){
			//拼接两个字节
			byte high = (byte) (src >> (8 - bitOffset % 8));
			// Example: bitOffset 7 with a 2-bit value 3 gives high = 3 >> 1 = 1 in bit 0 of the
			// next byte, and low = 3 & 0x01 = 1 shifted to bit 7 (0x80).
			byte low = (byte) ((src &(0xff >> (bitOffset % 8))));
			buffer[byteOffset + 1] |= high;
			buffer[byteOffset] |= (low << (bitOffset % 8));
		}
		else{
			buffer[byteOffset] |= (byte) (src<<(bitOffset % 8));
		}
	}

	//功能：将数据点数值写入缓冲区
	//参数：缓冲区，数据点
	void setByte(byte buffer[],DataPoint pt){
		// Relies on typeBool and typeEnum preceding the other DataType constants; those share
		// bytes bit by bit, while the rest own whole bytes.
		if(pt.dataType.ordinal() <= DataType.typeEnum.ordinal()){
			setBit(buffer,pt.byteOffset,pt.bitOffset,pt.length,pt.getIntValue());
		}
		else{
			byte [] temp = null;
			switch(pt.dataType){
			case typeUint8:
				// Keeps only the low 8 bits of the value.
				buffer[pt.byteOffset] = (byte) pt.getIntValue();
				break;
			case typeUint16:
				temp = Util.GetBytes((short)pt.getIntValue());
				System.arraycopy(temp, 0, buffer, pt.byteOffset, temp.length);
				break;
			case typeUint32:
				temp = Util.GetBytes(pt.getIntValue());
				System.arraycopy(temp, 0, buffer, pt.byteOffset, temp.length);
				break;
			case typeBinary :
				// Copies the whole binaryValue array, so its length must fit the bytes the layout
				// reserved through getBytesNum.
				System.arraycopy(pt.binaryValue, 0, buffer, pt.byteOffset, pt.binaryValue.length);
				break;
			case typeBool:
			case typeEnum:
				break;
			}
		}
	}
	//功能：初始化各数据点的偏移量。
	//返回：设备数据字节长度
	int initDataPointStatusOffset(){
		byteOffset = 0;
		bitOffset = 0;
		int seq = 0;

		// Order matters: seq and offsets are given to read-write points first, then read-only,
		// then alarm and fault.
		seq = calculateBitOffset(DataGroup.readWrite,seq);
		readwritePointNum = seq;
		seq = calculateBitOffset(DataGroup.readOnly, seq);
		seq = calculateAlarmFaultBitOffset(seq);

		// Fault bits are not rounded up, so the +1 counts their byte. Example: two alarm bits in
		// byte N round up to N+1, and four fault bits leave byteOffset at N+1, giving a length of
		// N+2.
		return (byteOffset + 1);
	}
	//功能：计算数据组中各数据点的偏移量
	//参数：数据组类型，起始序列号
	//返回：下一个可用序列号
	int calculateBitOffset(DataGroup group,int seq){
		// Only the bit cursor restarts for each group; byteOffset carries on.
		bitOffset = 0;
		for(DataPoint pt: dataPoints){
			if(pt.dataType == DataType.typeBool && pt.dataGroup == group){
				pt.byteOffset = byteOffset;
				pt.bitOffset = bitOffset;
				pt.seq = seq ++;

				bitOffset ++;
				if(bitOffset == 8){
					byteOffset++;
					bitOffset = 0;
				}
			}
		}

		for(DataPoint pt: dataPoints){
			if(pt.dataType == DataType.typeEnum && pt.dataGroup == group){

				pt.byteOffset = byteOffset;
				pt.bitOffset = bitOffset;
				pt.seq = seq ++;

				// An enum that does not fit in the current byte spills into the next one; for
				// example, offset 7 plus length 2 moves to the next byte at bit 1.
				bitOffset += pt.length;
				if(bitOffset >= 8){
					byteOffset ++;
					bitOffset -= 8;
				}			
			}
		}

		// Rounds up to a whole byte before the byte-aligned values.
		if(bitOffset > 0){
			byteOffset ++;
		}

		for(DataPoint pt: dataPoints){
			// Relies on typeUint8 through typeBinary being contiguous in DataType.
			if(pt.dataType.ordinal() >= DataType.typeUint8.ordinal()
					&& pt.dataType.ordinal() <= DataType.typeBinary.ordinal()
					&& pt.dataGroup == group){

				pt.byteOffset = byteOffset;
				pt.seq = seq ++;

				byteOffset += pt.getBytesNum();
			}
		}
		
		return seq;		
	}
	//功能：计算报警和故障数据点的偏移量
	//返回：下一个可用序列号
	int calculateAlarmFaultBitOffset(int seq){
		bitOffset = 0;
		for(DataPoint pt: dataPoints){
			// Each alarm point takes one bit, whatever its dataType.
			if(pt.dataGroup == DataGroup.alarm ){
				pt.byteOffset = byteOffset;
				pt.bitOffset = bitOffset;
				pt.seq = seq ++;

				bitOffset ++;
				if(bitOffset == 8){
					byteOffset++;
					bitOffset = 0;
				}
			}
		}
		
		if(bitOffset > 0){
			byteOffset ++;
		}

		bitOffset = 0;
		for(DataPoint pt: dataPoints){
			if(pt.dataGroup == DataGroup.fault ){
				pt.byteOffset = byteOffset;
				pt.bitOffset = bitOffset;
				pt.seq = seq ++;

				bitOffset ++;
				if(bitOffset == 8){
					byteOffset++;
					bitOffset = 0;
				}
			}
		}
		return seq;
		
	}

	//示例：构造数据点并打印序列化结果
	public static void main(String args[]){
		try{
			DataPointManager dpm = new DataPointManager(15);
			dpm.setDataPoint(0, new DataPoint("LED_OnOff", DataType.typeBool, DataGroup.readWrite,1));
			dpm.setDataPoint(1, new DataPoint("LED_Color", DataType.typeEnum, DataGroup.readWrite,2));
			dpm.setDataPoint(2, new DataPoint("LED_R", DataType.typeUint8, DataGroup.readWrite));
			dpm.setDataPoint(3, new DataPoint("LED_G", DataType.typeUint8, DataGroup.readWrite));
			dpm.setDataPoint(4, new DataPoint("LED_B", DataType.typeUint8, DataGroup.readWrite));
			dpm.setDataPoint(5, new DataPoint("Motor_Speed", DataType.typeUint16, DataGroup.readWrite,1.0,-5.0));
			dpm.setDataPoint(6, new DataPoint("Infrared", DataType.typeBool, DataGroup.readOnly,1));
			dpm.setDataPoint(7, new DataPoint("Temperature", DataType.typeUint8, DataGroup.readOnly));
			dpm.setDataPoint(8, new DataPoint("Humdity", DataType.typeUint16, DataGroup.readOnly,0.01,0.0));
			dpm.setDataPoint(9, new DataPoint("Alert_1", DataType.typeBool, DataGroup.alarm,1));
			dpm.setDataPoint(10, new DataPoint("Alert_2", DataType.typeBool, DataGroup.alarm,1));
			dpm.setDataPoint(11, new DataPoint("Fault_LED", DataType.typeBool, DataGroup.fault,1));
			dpm.setDataPoint(12, new DataPoint("Fault_Motor", DataType.typeBool, DataGroup.fault,1));
			dpm.setDataPoint(13, new DataPoint("Fault_TemHum", DataType.typeBool, DataGroup.fault,1));
			dpm.setDataPoint(14, new DataPoint("Fault_IR", DataType.typeBool, DataGroup.fault,1));
			dpm.setPointValue("LED_OnOff", true);
			dpm.setPointValue("LED_Color", 3.0);
			dpm.setPointValue("LED_R", 254.0);
			dpm.setPointValue("LED_G", 254.0);
			dpm.setPointValue("LED_B", 254.0);
			dpm.setPointValue("Motor_Speed", 5.0);
			dpm.setPointValue("Infrared", true);
			dpm.setPointValue("Temperature", 187.0);
			dpm.setPointValue("Humdity", 100.0);
			dpm.setPointValue("Alert_1", true);
			dpm.setPointValue("Alert_2", true);
			dpm.setPointValue("Fault_LED", true);
			dpm.setPointValue("Fault_Motor", true);
			dpm.setPointValue("Fault_TemHum", true);
			dpm.setPointValue("Fault_IR", true);
			byte [] buff = dpm.Serialize();
			for(byte b : buff){
				System.out.printf("%02x ", b&0xff);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
