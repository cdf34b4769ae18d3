import java.io.IOException;
import java.io.InputStream;

final public class ResourceReader
{
	final static byte[] readBytes(String name, int offset, int nbElements) throws IOException {
		InputStream input="".getClass().getResourceAsStream(name);
		byte[] tab=new byte[nbElements];
		// Bytes are read from the start of the resource after skipping offset bytes; a resource
		// that ends early leaves the remaining entries zero.
		fill(input, offset, tab);
		return tab;
	}
	final static short[] readShorts(String name, int offset, int nbElements) throws IOException {
		InputStream input="".getClass().getResourceAsStream(name);
		byte[] bytes=new byte[2*nbElements];
		fill(input, offset, bytes);
		short[] tab = new short[nbElements];
		for(int i=0; i<nbElements; i++)
			tab[i]=(short)(((bytes[i*2]&0xFF)<<8)+(bytes[i*2+1]&0xFF));
		return tab;
	}
	final static int[] readInts(String name, int offset, int nbElements) throws IOException {
		InputStream input="".getClass().getResourceAsStream(name);
		byte[] bytes=new byte[4*nbElements];
		fill(input, offset, bytes);
		int[] tab = new int[nbElements];
		for(int i=0; i<nbElements; i++){
			// Four big-endian bytes per value; bytes 0x00 0x00 0x01 0x00 give 256.
			tab[i] = (bytes[i*4]&0xFF)  << 24; 
			tab[i] |= (bytes[i*4+1]&0xFF) << 16;
			tab[i] |= (bytes[i*4+2]&0xFF) << 8;
			tab[i] |= bytes[i*4+3]&0xFF; 
		}
		return tab;
	}
	// skip and read may take fewer bytes than asked, so both go on until done or the resource
	// ends; the stream is closed either way.
	final static void fill(InputStream input, long offset, byte[] tab) throws IOException {
		try {
			while(offset>0){
				long n=input.skip(offset);
				// skip gave nothing: one byte is read instead, and -1 means the resource ended
				if(n<=0 && input.read()<0) break;
				offset-=Math.max(n, 1);
			}
			for(int i=0, n; i<tab.length && (n=input.read(tab, i, tab.length-i))>0; i+=n);
		}
		finally {
			input.close();
		}
	}
}
