import java.io.IOException;
import java.io.InputStream;

final public class ResourceReader
{
	final static byte[] readBytes(String name, int offset, int nbElements) throws IOException {
		InputStream input=(new String()).getClass().getResourceAsStream(name);
		byte[] tab=new byte[nbElements];
		// Bytes are read from the start of the resource after skipping offset bytes; a short read
		// leaves the remaining entries zero.
		input.skip(offset);
		input.read(tab, 0, nbElements);
		return tab;
	}
	final static short[] readShorts(String name, int offset, int nbElements) throws IOException {
		InputStream input=(new String()).getClass().getResourceAsStream(name);
		byte[] bytes=new byte[2*nbElements];
		input.skip(offset);
		input.read(bytes, 0, 2*nbElements);
		short[] tab = new short[nbElements];
		for(int i=0; i<nbElements; i++)
			tab[i]=(short)(((bytes[i*2]&0xFF)<<8)+(bytes[i*2+1]&0xFF));
		return tab;
	}
	final static int[] readInts(String name, int offset, int nbElements) throws IOException {
		InputStream input=(new String()).getClass().getResourceAsStream(name);
		byte[] bytes=new byte[4*nbElements];
		input.skip(offset);
		input.read(bytes, 0, 4*nbElements);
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
}
