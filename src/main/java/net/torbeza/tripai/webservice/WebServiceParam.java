/*
 * Holds a request URL plus two sets of parallel lists. Text fields are stored as key and value
 * pairs, and file parts as key, name and byte triples. Each add appends to every list of its set
 * together, so index i names the same entry in all of them. size and fileSize give the loop bounds
 * WebService uses to read the entries back by index.
 */
package net.torbeza.tripai.webservice;

import java.util.ArrayList;
import java.util.List;

public class WebServiceParam {

	private String 			url 	= "";
	private List< String > 	keys 	= new ArrayList< String >();
	private List< String > 	values 	= new ArrayList< String >();
	private List< String > 	fileKeys 	= new ArrayList< String >();
	private List< String > 	fileNames 	= new ArrayList< String >();
	private List< byte[] > 	files 	= new ArrayList< byte[] >();

	public String getUrl() {
		return this.url;
	}
	
	public void setUrl( String url ) {
		this.url = url;
	}
	
	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	public void add(String key, String fileName, byte[] file) {
		fileKeys.add(key);
		fileNames.add(fileName);
		files.add(file);
	}

    public String key(int i) {
        return keys.get(i);
    }

    public String value(int i) {
        return values.get(i);
    }

	public int size() {
		return keys.size();
	}

	public String fileKey(int i) {		
		return fileKeys.get(i);
	}
	
	public String fileName(int i) {
		return fileNames.get(i);
	}
	
	public byte[] file(int i) {		
		return files.get(i);
	}
	
	public int fileSize() {
		return fileKeys.size();
	}
    
}
