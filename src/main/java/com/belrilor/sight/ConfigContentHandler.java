/*
 * SAX handler that turns a camera configuration document into a list of IpCamera objects.
 * startDocument creates a new list, startElement builds one camera from the attributes of each
 * camera element, and endElement appends it. getCamera_list returns null until a parse has
 * started.
 */
package com.belrilor.sight;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigContentHandler extends DefaultHandler {
	protected IpCamera curCamera;
	protected List<IpCamera> camera_list = null;
	/**
	 * qName of the element most recently opened; every endElement sets it back to null.
	 */
	protected String tagName = null;
	public List<IpCamera> getCamera_list() {
		return camera_list;
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Compares localName, which SAX fills only when the parser is namespace-aware. Camera
		// elements must not nest, because curCamera holds only one at a time.
		if (localName.equals("camera"))
		{
			camera_list.add(curCamera);
			curCamera=null;
		}
		tagName = null;
	}
	@Override
	public void startDocument() throws SAXException {
		camera_list = new ArrayList<IpCamera>();
	}
	/**
	 * element标签开始读取事件
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("camera"))
		{
			curCamera= new IpCamera();
			curCamera.setIdentity(attributes.getValue("id"));
			curCamera.setName(attributes.getValue("name"));
			curCamera.setHost(attributes.getValue("host"));
			curCamera.setPort(attributes.getValue("port"));
			curCamera.setUser(attributes.getValue("user"));
			curCamera.setLANHost(attributes.getValue("LANHost"));
			curCamera.setLANPort(attributes.getValue("LANPort"));
			curCamera.setDdns(attributes.getValue("ddns"));
			curCamera.setPwd(attributes.getValue("password"));
			curCamera.setAudio_buffer_time(attributes.getValue("audio_play_time"));
			// host_type must be present and numeric, since Integer.valueOf throws
			// NumberFormatException on null or non-numeric text and that ends the parse. Other
			// missing attributes reach their setters as null.
			curCamera.host_type=Integer.valueOf(attributes.getValue("host_type"));
		}
		tagName = qName;
	}

}
