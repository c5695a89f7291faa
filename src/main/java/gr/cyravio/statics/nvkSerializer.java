/*
 * Converts objects to and from Base64 text through Java serialization, and Base64-encodes or
 * decodes strings under an optional charset. Every method returns null for null input or when any
 * exception is thrown, after reporting it through nvkErrorHandler.PrintError. Flag 0 is Android's
 * Base64.DEFAULT, which pads and breaks lines.
 */
package gr.cyravio.statics;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class nvkSerializer{
	
	public static String ObjectToString( Object object ) {
		String res = null;
		if(object != null){
			try{
		        ByteArrayOutputStream byte_array_output_stream = new ByteArrayOutputStream();
		        ObjectOutputStream object_output_stream = new ObjectOutputStream( byte_array_output_stream );
		        object_output_stream.writeObject( object );
		        // Closing flushes ObjectOutputStream's buffered data, so it must come before
		        // toByteArray or the bytes would be incomplete.
		        object_output_stream.close();
		        res = new String(Base64.encode( byte_array_output_stream.toByteArray(), 0));
			}
			catch(Exception e){
				nvkErrorHandler.PrintError(e);
	    	}
		}
	    return res;
	}

	public static Object StringToObject( String serialized_string ) {
		Object res = null;
		if(serialized_string == null){
			res = null;
		}
		else{
			try{
		        byte[] data = Base64.decode( serialized_string, 0 );
		        ObjectInputStream object_input_stream = new ObjectInputStream(new ByteArrayInputStream(  data ) );
		        // The result is whatever class was written; callers must cast it.
		        res = object_input_stream.readObject();
		        object_input_stream.close();
			}
			catch(Exception e){
				nvkErrorHandler.PrintError(e);
				res = null;
	    	}
		}
	    return res;
	}
	
	public static String EncodeBase64(String inputed){
		return EncodeBase64(inputed, null);
	}
	
	public static String EncodeBase64(String inputed, String codepage){
		String outputed = null;
		if(inputed != null){
			try{
				// With a codepage it is used for both the input bytes and the output string;
				// without one the platform default charset is used, and an unknown codepage name
				// leads to null.
				outputed = (codepage != null) ? new String(Base64.encode(inputed.getBytes(codepage), 0), codepage) : new String(Base64.encode(inputed.getBytes(), 0));
			}
			catch(Exception e){
				nvkErrorHandler.PrintError(e);
			}
		}
		return outputed;
	}
	
	public static String DecodeBase64(String inputed){
		return DecodeBase64(inputed, null);
	}

	public static String DecodeBase64(String inputed, String codepage){
		String outputed = null;
		if(inputed != null){
			try{
				// Text that is not valid Base64 makes decode throw, which also leads to null.
				outputed = (codepage != null) ? new String(Base64.decode(inputed.getBytes(codepage), 0), codepage) : new String(Base64.decode(inputed.getBytes(), 0));
			}
			catch(Exception e){
				nvkErrorHandler.PrintError(e);
			}
		}
		return outputed;
	}
}
