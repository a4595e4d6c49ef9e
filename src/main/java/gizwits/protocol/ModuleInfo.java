/*
 * Plain holder for a module's type byte and fixed-size version, address and attribute buffers.
 */
package gizwits.protocol;

public class ModuleInfo {
	public byte moduleType;
	public byte[] serialVer = new byte[8];
	public byte[] hardVer = new byte[8];
	public byte[] softVer = new byte[8];
	public byte[] mac = new byte[16];
	public byte[] ip = new byte[16];
	public byte[] devAttr = new byte[8];
}
