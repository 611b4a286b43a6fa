/*
 * Reads and writes a properties file named system.conf, located through the context class loader.
 * Each getValue reloads the file into the shared Properties before the lookup, so a value set with
 * setValue but not yet saved can be overwritten by the file's copy of that key. saveFile writes
 * the current properties back to the same path.
 */
package com.belrilor.sight;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class Configuration {
	private Properties config = null;
	private String fileName = null;

	public Configuration() throws FileNotFoundException {
		this.config = new Properties();
		this.fileName = null;
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource("system.conf");
			// url is null when the resource cannot be found; the resulting exception becomes the
			// FileNotFoundException below, whose message still shows a null name.
			fileName = url.getFile();
		} catch (Exception e) {
			throw new FileNotFoundException("无法读取指定的配置文件:" + this.fileName);
		}
	}

	public void loadConfiguration() throws IOException, FileNotFoundException {
		try {			
			FileInputStream fin = new FileInputStream(this.fileName);
			this.config.load(fin);			
			fin.close();
		}
		catch(Exception e){}
	}

	public String getValue(String itemName) throws IOException, FileNotFoundException {
		this.loadConfiguration();
		return this.config.getProperty(itemName);
	}

	public String getValue(String itemName, String defaultValue) throws IOException, FileNotFoundException {
		this.loadConfiguration();
		// The default is returned when the key is still absent after the reload.
		return config.getProperty(itemName, defaultValue);
	}

	public void setValue(String itemName, String value) {
		this.config.setProperty(itemName, value);
	}

	public void saveFile(String description) throws FileNotFoundException {
		try {
			FileOutputStream fout = new FileOutputStream(this.fileName);
			this.config.store(fout, description);
			fout.close();
		} catch (IOException e) {
			throw new FileNotFoundException("无法保存指定的配置文件:" + this.fileName);
		}
	}

	public void saveFile() throws FileNotFoundException {
		// An empty path is refused before any write; otherwise the properties are stored with an
		// empty description.
		if (this.fileName.length() == 0) {
			throw new FileNotFoundException("无法保存指定的配置文件:" + this.fileName);
		}
		this.saveFile("");
	}
}
