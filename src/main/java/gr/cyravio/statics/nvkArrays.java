/*
 * Sets every slot of an array to null, ignoring a null array.
 */
package gr.cyravio.statics;

public class nvkArrays {
	public static void ClearArray(Object[] array){
		try{
			for(int i = 0; i < array.length;i++)
				array[i] =  null;
		}catch(Exception ex){}
	}
}
