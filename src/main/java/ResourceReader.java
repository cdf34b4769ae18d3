import java.io.IOException;
import java.io.InputStream;

final public class ResourceReader
{
	final static byte[] readBytes(String name, int offset, int count) throws IOException {
		InputStream input="".getClass().getResourceAsStream(name);
		byte[] bytes=new byte[count];
		// Bytes are read from the start of the resource after skipping offset bytes; a resource
		// that ends early leaves the remaining entries zero.
		fill(input, offset, bytes);
		return bytes;
	}
	final static short[] readShorts(String name, int offset, int count) throws IOException {
		InputStream input="".getClass().getResourceAsStream(name);
		byte[] bytes=new byte[2*count];
		fill(input, offset, bytes);
		short[] values = new short[count];
		for(int i=0; i<count; i++)
			values[i]=(short)(((bytes[i*2]&0xFF)<<8)+(bytes[i*2+1]&0xFF));
		return values;
	}
	final static int[] readInts(String name, int offset, int count) throws IOException {
		InputStream input="".getClass().getResourceAsStream(name);
		byte[] bytes=new byte[4*count];
		fill(input, offset, bytes);
		int[] values = new int[count];
		for(int i=0; i<count; i++){
			// Four big-endian bytes per value; bytes 0x00 0x00 0x01 0x00 give 256.
			values[i] = (bytes[i*4]&0xFF)  << 24; 
			values[i] |= (bytes[i*4+1]&0xFF) << 16;
			values[i] |= (bytes[i*4+2]&0xFF) << 8;
			values[i] |= bytes[i*4+3]&0xFF; 
		}
		return values;
	}
	// skip and read may take fewer bytes than asked, so both go on until done or the resource
	// ends; the stream is closed either way.
	final static void fill(InputStream input, long offset, byte[] buffer) throws IOException {
		try {
			while(offset>0){
				long n=input.skip(offset);
				// skip gave nothing: one byte is read instead, and -1 means the resource ended
				if(n<=0 && input.read()<0) break;
				offset-=Math.max(n, 1);
			}
			for(int i=0, n; i<buffer.length && (n=input.read(buffer, i, buffer.length-i))>0; i+=n);
		}
		finally {
			input.close();
		}
	}
}
