/*
 * Collects the src of every img element with class "android-image" from an HTML fragment. The
 * constructor prefixes the fragment with an XML declaration and an inline DTD of named HTML
 * entities so an XML SAX parser can read it, and parses at once. The inner handler appends each
 * matching src to imageUrlArray, which getImageUrlArray then exposes.
 */
package com.lorroza.android.protoapp;

import org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HTMLParser
{
	/**
	 * Filled in document order during construction; the getter returns this list itself.
	 */
	private List<String>imageUrlArray = new ArrayList<String>();

	public HTMLParser(String htmlString)
	{
		StringBuilder xmlStringBuilder = new StringBuilder();
		try
		{
			// The DOCTYPE declares entities such as nbsp as character references, so they parse
			// without error; the fragment must still be well-formed XML.
			xmlStringBuilder.append("<?xml version='1.0'?>\n<!DOCTYPE demo [\n<!ENTITY nbsp   \"&#160;\">\n<!ENTITY iexcl  \"&#161;\">\n<!ENTITY cent   \"&#162;\">\n<!ENTITY pound  \"&#163;\">\n<!ENTITY curren \"&#164;\">\n<!ENTITY yen    \"&#165;\">\n<!ENTITY brvbar \"&#166;\">\n<!ENTITY sect   \"&#167;\">\n<!ENTITY uml    \"&#168;\">\n<!ENTITY copy   \"&#169;\">\n<!ENTITY ordf   \"&#170;\">\n<!ENTITY laquo  \"&#171;\">\n<!ENTITY not    \"&#172;\">\n<!ENTITY shy    \"&#173;\">\n<!ENTITY reg    \"&#174;\">\n<!ENTITY macr   \"&#175;\">\n<!ENTITY deg    \"&#176;\">\n<!ENTITY plusmn \"&#177;\">\n<!ENTITY sup2   \"&#178;\">\n<!ENTITY sup3   \"&#179;\">\n<!ENTITY acute  \"&#180;\">\n<!ENTITY micro  \"&#181;\">\n<!ENTITY para   \"&#182;\">\n<!ENTITY middot \"&#183;\">\n<!ENTITY cedil  \"&#184;\">\n\n]>");
			xmlStringBuilder.append(htmlString);


			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);

			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// Only the inline entity declarations are needed; never resolve external entities.
			try
			{
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored)
			{
			}
			xmlReader.setContentHandler(new ImageDocumentHandler());
			// Any setup or parse exception is swallowed, so the list holds only the URLs reported
			// before the error and may be empty.
			xmlReader.parse(new InputSource(new StringReader(xmlStringBuilder.toString())));
		} catch (Exception e)
		{

		}
	}

	public List<String> getImageUrlArray()
	{
		return imageUrlArray;
	}


	/**
	 * An inner, non-static class, so it can add to the enclosing parser's list.
	 */
	private class ImageDocumentHandler extends DefaultHandler
	{
		@Override
		public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// This matches on qName, as the parser does no namespace processing and may leave
			// localName empty.
			if (StringUtils.equals(qName, "img")) {
				String clzz = attributes.getValue("class");
				if (StringUtils.equals(clzz, "android-image")) {
					// getValue returns null when src is absent, so a null entry can be added.
					String src = attributes.getValue("src");
					addImage(src);
				}
			}
		}
	}

	private void addImage(String src)
	{

		imageUrlArray.add(src);
	}

}
