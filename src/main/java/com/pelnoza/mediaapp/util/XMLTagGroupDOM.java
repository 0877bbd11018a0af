/*
 * Extends XMLTagDOM to an element that holds registered child elements in mTagData, kept in
 * insertion or document order. mTagList maps each allowed child tag name to the class name and
 * attribute names handed to the factory. parse, createNode and addData consult it, so parse drops
 * children with unregistered names and addData refuses them. Lookups by tag scan from the end, so
 * the most recently added child with that tag wins.
 */
package com.pelnoza.mediaapp.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XMLTagGroupDOM extends XMLTagDOM {
	
	public final static int XML_CLASS_TYPE_GROUP = 1;
	public int getClassType() { return XMLTagGroupDOM.XML_CLASS_TYPE_GROUP; }

	
	public static class XMLTagListElement {
		
		public final String mClassName;
		public final String[] mAttributeNames;
		public XMLTagListElement(String class_name, String[] attr_names){
			mClassName = class_name;
			mAttributeNames = attr_names;
		}
	}
	
	protected final HashMap<String, XMLTagListElement> mTagList = new HashMap<String, XMLTagListElement>();
	
	protected ArrayList<XMLTagDOM> mTagData = new ArrayList<XMLTagDOM>();
	
	protected HashMap<String, Boolean> mXMLTagOutptFlg = null;
	
	
	
	public boolean isExist(String tag_name){
		
		boolean rtn = false;
		
		for(int i=0;i<mTagData.size() && !rtn; i++){
			if(mTagData.get(i).isSelfTag(tag_name)){
				rtn = true;
			}
		}
		
		return rtn;
	}

	public String getData(String tag_name){
		
		String rtn = null;
		
		// A matching child whose mData is null does not end the search, so an earlier child with
		// the same tag can supply the value; when nothing matches, the factory's default is
		// returned.
		for(int i=mTagData.size()-1;i>=0 && (rtn == null); i--){
			if(mTagData.get(i).isSelfTag(tag_name)){
				rtn = mTagData.get(i).mData;
			}
		}
		
		if(rtn == null){
			rtn = mFactory.getDataNoTagDefault();
		}
		
		return rtn;
	}
	
	public String getAttribute(String tag_name, String attr_name){
		
		String rtn = null;
		
		// Likewise skips later children that lack the attribute, and returns null rather than a
		// default when no child has it.
		for(int i=mTagData.size()-1;i>=0 && (rtn == null); i--){
			if(mTagData.get(i).isSelfTag(tag_name) && mTagData.get(i).mAttrData != null){
				rtn = mTagData.get(i).mAttrData.get(attr_name);
			}
		}

		return rtn;
	}
	
	public XMLTagDOM createNode(String tag_name){
		
		XMLTagDOM data_class = null;

		XMLTagListElement element_info = mTagList.get(tag_name);
		
		// An unregistered name still produces a plain XMLTagDOM with no allowed attributes; the
		// node is returned without being added to mTagData.
		if(element_info != null){
			data_class = mFactory.create(tag_name, element_info.mClassName, element_info.mAttributeNames);
			
		} else {
			data_class = new XMLTagDOM(mFactory, tag_name, null);
		}
		
		return data_class;
	}
	
	
	public boolean addData(XMLTagDOM node){
		
		boolean result = false;
		
		XMLTagListElement element_info = mTagList.get(node.mTag);
		
		if(element_info != null){
			result = true;
			mTagData.add(node);
		}
		
		return result;
	}
	
	public boolean addData(String tag_name, String data){
		
		boolean rtn = false;

		XMLTagListElement element_info = mTagList.get(tag_name);
		
		if(element_info != null){
			
			XMLTagDOM node = mFactory.create(tag_name, element_info.mClassName, element_info.mAttributeNames);

			// Only single-type classes accept text this way, so a tag registered to a group class
			// returns false and nothing is added.
			if(node.getClassType() == XMLTagDOM.XML_CLASS_TYPE_SINGLE){
				rtn = true;
				node.setData(data);
				mTagData.add(node);
			}
		}
		
		return rtn;
	}
	
	public boolean setAttribute(String tag_name, String attr_name, String data){
		
		boolean rtn = false;
		
		// If the latest matching child rejects the attribute name, earlier children with the same
		// tag are tried.
		for(int i=mTagData.size()-1;i>=0 && !rtn; i--){

			if(mTagData.get(i).isSelfTag(tag_name)){
				
				rtn = mTagData.get(i).setAttribute(attr_name, data);
				
			} 
		}
		
		return rtn;
	}
	

	
	public XMLTagGroupDOM(XMLClassFactory factory, String tag, String[] attr_list){
		super(factory, tag, attr_list);
	}
	
	public boolean parse(Node node){
		
		// Reset first, so reparsing replaces earlier children and text instead of appending as the
		// base parse does. Only TEXT_NODE children are gathered as text here, not CDATA.
		mTagData.clear();
		mData = "";
		
		parseAttr(node);
		
		if(!node.hasChildNodes()){
			
			return true;
		}
		
		NodeList child_node_list = node.getChildNodes();
		
		for(int i=0;i<child_node_list.getLength();i++){
			
			Node child_node = child_node_list.item(i);
			
			if(child_node.getNodeType() == Node.ELEMENT_NODE){

				String chnode_name = child_node.getNodeName();
				
				XMLTagListElement element_type = mTagList.get(chnode_name);

				if(element_type != null){
					
					XMLTagDOM tag_element = mFactory.create(chnode_name, element_type.mClassName, element_type.mAttributeNames);
					
					if(tag_element != null){

						tag_element.parse(child_node);
						
						mTagData.add(tag_element);
					}
				}
				
			} else if(child_node.getNodeType() == Node.TEXT_NODE){
				parseText(child_node);
			}
		}
		
		return true;
	}
	
	protected void generateXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{

		serializer.startTag("", mTag);

		generateXMLAttribute(serializer);
		
		// All gathered text is written before the children, so parsing <g>a<x/>b</g> with x
		// registered writes ab followed by the x element.
		if(mData != null){
			serializer.text(mData);
		}
		
		for(XMLTagDOM node:mTagData){
			if(isTagOutput(node.mTag)){
				node.generateXML(serializer);
			}
		}
		
		serializer.endTag("", mTag);
	}
	
	protected boolean isTagOutput(String tag_name) {
		
		boolean output = true;
		
		if(mXMLTagOutptFlg != null){
			
			Boolean filter = mXMLTagOutptFlg.get(tag_name);
			
			if(filter != null && !filter){
				output = false;
			}
		}

		return output;
	}

	public void clear(){
		mTagData.clear();
	}
	
	/**
	 * ArrayList.remove drops the first element equal to tag and reports whether one was found.
	 */
	public boolean remove(XMLTagDOM tag){
	
		return mTagData.remove(tag);
	}
	

	/**
	 * Returns null for a missing attribute, whereas the inherited getAttr returns "".
	 */
	public String getAttribute(String attr_name){
		
		String rtn = null;
		
		rtn = mAttrData != null ? mAttrData.get(attr_name) : null;
		
		return rtn;
	}
}
