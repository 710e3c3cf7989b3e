/*
 * Holds a list of strings in memory and persists it as a serialized ArrayList in an app-private
 * file named fileName. With the two-argument constructor, items stays null until load runs, so
 * add, clear and remove do nothing before it. add keeps the list free of duplicates and sorted
 * ignoring case. save overwrites the file with the current list.
 */
package local.mgarcia.apps.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;


public class StringListStore {
  
	@SuppressWarnings("unused")
	private static final String TAG = StringListStore.class.getSimpleName();
	
	private String fileName;
	private ArrayList items = null;
	private Context context;
	
	public StringListStore(Context context, String fileName) {
		
		this.context = context;
		this.fileName = fileName;
	}
	
	public StringListStore(Context context, String fileName, ArrayList list) {
		
		this.context = context;
		this.fileName = fileName;
		// Copies the given list, so later changes to the caller's list do not reach the store.
		this.items = new ArrayList(list);
	}
	
	public final boolean save() {
		
		boolean ok = false;
		
		// MODE_PRIVATE replaces the file's previous contents. A null items is written as null,
		// which load turns into an empty list.
		try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
			
		    objectOutputStream.writeObject(items);
		    objectOutputStream.close();
		    
		    ok = true;
		    
		} catch (Exception e) {
		}
		
		// False when opening or writing the file throws.
		return ok;
	}
	
	@SuppressWarnings("unchecked")
	public final boolean load() {
		
		
		try (FileInputStream fileInputStream = context.openFileInput(fileName);
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
			
			items = (ArrayList)objectInputStream.readObject();
			objectInputStream.close();

			if (items == null)
				items = new ArrayList();

			
		} catch (Exception e) {
			// Missing or unreadable file: start with an empty list
			items = new ArrayList();
		}
		
		// Always true; a failed read shows only as an empty list.
		return true;
	}
	
	public final void clear() {
		
		if (items != null)
			items.clear();
	}
	
	
	@SuppressWarnings("unchecked")
	public final boolean add(String item) {
		
		boolean result = false;
		
		if ((items != null) && (item != null) && (items.contains(item) == false)) {
			
			items.add(item);
			// Sorted after every insert, so adding "b" to ["A", "c"] gives ["A", "b", "c"].
			Collections.sort(items, new CaseInsensitiveComparator(this));
			result = true;
		}
		
		return result;
	}
	
	public final boolean remove(String item) {
	
		if (items != null)
			return items.remove(item);
		else
			return false;
	}

	public final ArrayList getItems() {
		return items;
	}
	
	public final String toJson() {
		
		JSONArray jsonArray = new JSONArray();
		// Throws NullPointerException if items is still null.
		int count = items.size();

	    try {
	    	for (int i = 0; i < count; i++)
	    		jsonArray.put(items.get(i));

	    } catch (Exception e) {
	    }
	    
	    return jsonArray.toString();
	}
}
