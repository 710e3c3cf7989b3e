package local.mgarcia.apps.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Static file helpers; each returns false instead of throwing on failure.
 */
public final class FileUtils {

	public static char separatorChar = File.separatorChar;
	
	 public static boolean delete(String filePath) {
		 
		 boolean result = false;
		 
		 try {
			 File file = new File(filePath);
			 result = file.delete();
		 } catch (Exception e) {
		 }
		 
		 return result;
	 }
	
	public static String getFileName(String filePath) {
		
		File file = new File(filePath);
		return file.getName();
	}
	
	
	 // Joins every dot-separated part except the last one, with the dots between them; a name without
	 // dots is returned unchanged
	 public static String removeExtension(String fileName) {
		 
		 String[] aux = fileName.split("\\.");
		 String result = "";
		 int length = aux.length;
		 
		 if (length != 1) {
			 
			 for (int i = 0; i < length - 1; i++)
				 result += (i == 0 ? "" : ".") + aux[i];
		 } else
			 result = fileName;
		 
		 return result;
	 }
	 
	 
	 /**
	  * Copies and then deletes the source, so it works across file systems. If the copy fails
	  * partway the source stays and a partial destination may remain; if the source cannot be
	  * deleted the copy stays beside it and false is returned.
	  */
	 public static boolean moveFile(String source, String destination) {
		 
		 try (FileInputStream fileInputStream = new FileInputStream(source);
				FileOutputStream fileOutputStream = new FileOutputStream(destination)) {
			
			byte[] buffer = new byte[1024];
			int length = 0;
			
			// read returns -1 at end of stream, which ends the loop.
			while ((length = fileInputStream.read(buffer)) > 0) {
				
				fileOutputStream.write(buffer, 0, length);
			}
			
			fileOutputStream.flush();
			fileOutputStream.close();
			fileInputStream.close();
			
			return new File(source).delete();
			
		 } catch (Exception e) {
			 return false;
		 }
	 }
	 
	 
}
