/*
 * Loads a language resource into one byte array and returns strings by index. The header is a
 * 2-byte big-endian data size and one byte giving the string count; the data starts with a
 * big-endian offset per string, and each string is a 2-byte length followed by its bytes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable {
     public static String fallback = "?";
     int count = 0;
     byte[] data;
   
     public StringTable()
     {
            load("/langEN.bin");
     }

     public StringTable(String lang)
     {
            load(lang);
     }

     public final String getString(int id)
     {

            // An unknown id yields "?" plus the id, such as "?7".
            if( id >= count) return "?"+id;
                        
            // Stored offsets count from the resource start, so the 3 header bytes are subtracted;
            // 0x00 0x10 points at data index 13.
            int offset =  ( ((data[(id<<1)] & 255)<<8) + (data[(id<<1) + 1] & 255) ) - 3 ;
            int len = ((data[offset] & 255)<<8)+ (data[offset + 1] & 255);
            
            // Bytes are decoded with the platform's default charset.
            return new String(data, offset+2, len);
     }

     private void load(String name)
     {
            try {
                    InputStream x = this.getClass().getResourceAsStream(name);
                    int xsize = ((x.read() & 255)<<8) + (x.read() & 255);
                    // A single byte, so there are at most 255 strings.
                    count = x.read();
                    data = new byte[xsize];
                    new DataInputStream(x).readFully(data);
                    x.close();
            } catch (Exception e){}
     }
}
