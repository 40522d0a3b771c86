/*
 * Turns a parsed Atom XML DOM into one feed DecodedResource whose fields map holds feed metadata
 * and an "entries" list of entry resources. Element names decide which children are kept, values
 * come from text content, and link, author and summary get derived keys such as linkhref or
 * authorname. Later children with the same key overwrite earlier ones.
 */
package com.selvara.rest2.resourceprocessor.decoder.worker;

import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.parser.ParsedDocument;
import com.selvara.rest2.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AtomDecoder extends BasicStageWorker {

	@Override
	public Object process(Object input, Map<String, Object> context) throws PipelineException {
		// Returns a one-element list even when no feed element is found, so downstream code sees
		// the same list shape as the JSON decoder's output.
		Document document = (Document) ((ParsedDocument) input).getData();
		List<DecodedResource> decodedResources = new ArrayList<DecodedResource >();
		decodedResources.add(this.getResourceFromXmlRepresentation(document));
		return decodedResources;
	}

	private DecodedResource getResourceFromXmlRepresentation(Document document) {
		Map<Object, Object> fields = new HashMap<Object, Object>();
		List<DecodedResource> dataElements = new ArrayList<DecodedResource>();
		// Tag-name search over the whole document; only the first match is read, and a prefixed
		// name such as atom:feed would not match.
		NodeList feeds = document.getElementsByTagName("feed");
		if (feeds.getLength() > 0) {
			Node feedNode = feeds.item(0);
			List<String> supportedAtomKeywords = new ArrayList<String>(Arrays.asList("title", "subtitle",
					"id", "updated", "rights", "author", "link"));
			// Child nodes include whitespace text nodes; their #text names pass neither check
			// below, so they are skipped.
			for(int idx=0; idx < feedNode.getChildNodes().getLength(); idx ++) {
				Node fieldNode = feedNode.getChildNodes().item(idx);
				String nodeName = null;
				String nodeValue = null;
				// The entry test ignores case but the keyword test below is case-sensitive, so a
				// Title element is dropped while an Entry element is parsed.
				if (fieldNode.getNodeName().equalsIgnoreCase("entry")) {
					dataElements.add(AtomDecoder.parseAtomEntryResource(fieldNode));
				}else if (supportedAtomKeywords.contains(fieldNode.getNodeName())) {
					nodeName = fieldNode.getNodeName();
					nodeValue = fieldNode.getTextContent();
					// An author with a name child becomes authorname holding that name; without
					// one it stays author with the element's full text content.
					if(fieldNode.getNodeName().equalsIgnoreCase("author")){
						for(int idy=0; idy< fieldNode.getChildNodes().getLength();idy++){
							Node childFieldNode = fieldNode.getChildNodes().item(idy);
							if(childFieldNode.getNodeName().equalsIgnoreCase("name")){
		
								nodeName = String.format(Locale.ENGLISH,"%s%s",fieldNode.getNodeName(),childFieldNode.getNodeName());
								nodeValue = childFieldNode.getTextContent();
								break;
							}
						}
					}
					else if (fieldNode.getNodeName().equalsIgnoreCase("link")) {
						// A link with an href becomes linkhref holding the href; with several
						// links each overwrites the last, so the final one wins.
						for(int idy=0;idy< fieldNode.getAttributes().getLength();idy++){
							Node linkChildFieldNode = fieldNode.getAttributes().item(idy);
							if(linkChildFieldNode.getNodeName().equalsIgnoreCase("href")){
								nodeName = String.format(Locale.ENGLISH,"%s%s",fieldNode.getNodeName(),linkChildFieldNode.getNodeName());
								nodeValue = linkChildFieldNode.getTextContent();
								break;
							}
						}
					}
					fields.put(nodeName, nodeValue);
				}
			}
		}
		// Set after the loop so the entries key exists even when there are no entries or no feed
		// element at all.
		fields.put("entries",dataElements);
		DecodedResource resource = new DecodedResource();
		resource.setModelName("atom.feed");
		// Null when the feed has no id child.
		resource.setIdentifier((String)fields.get("id"));
		resource.setFields(fields);
		return resource;
	}

	/**
	 * Builds an atom.entry resource from an entry's title, summary, id, updated and link children.
	 * For example, a link with rel alternate and href /a stores link as its empty text and
	 * linkalternate as /a.
	 */
	private  static DecodedResource parseAtomEntryResource(Node entryNode) {		
		
		Map<Object, Object> fields = new HashMap<Object, Object>();
		String nodeName = null;
		String nodeValue = null;
		List<String> supportedAtomKeywords = new ArrayList<String>(Arrays.asList("title", "summary",
				"id","updated","link"));
		for(int idx=0; idx < entryNode.getChildNodes().getLength(); idx ++) {
			Node fieldNode = entryNode.getChildNodes().item(idx);
			if (supportedAtomKeywords.contains(fieldNode.getNodeName())) {
				nodeName = fieldNode.getNodeName();
				nodeValue = fieldNode.getTextContent();
				if(fieldNode.getNodeName().equalsIgnoreCase("link")){
					// links with a "rel" attribute are stored under "link" + rel value
					String linkKey = null;
					
					for(int idy=0;idy< fieldNode.getAttributes().getLength();idy++){
						Node linkChildFieldNode = fieldNode.getAttributes().item(idy);
						if(linkChildFieldNode.getNodeName().equalsIgnoreCase("rel")){
							
							linkKey = linkChildFieldNode.getTextContent();
							break;
						}
					}
					if(linkKey != null)
					{
						
						for(int idy=0;idy< fieldNode.getAttributes().getLength();idy++){
							Node linkChildFieldNode = fieldNode.getAttributes().item(idy);
							if(linkChildFieldNode.getNodeName().equalsIgnoreCase("href")){
								fields.put(nodeName, nodeValue);
								nodeName = String.format(Locale.ENGLISH,"%s%s",fieldNode.getNodeName(),linkKey);
								nodeValue = linkChildFieldNode.getTextContent();
								break;
							}
						}
						
					}
				}
				else if(fieldNode.getNodeName().equalsIgnoreCase("summary"))
				{
					
					// The plain summary text is stored first; a type attribute then adds
					// summarytype, and without one the same pair is simply put again.
					fields.put(nodeName, nodeValue);
					for(int idy=0;idy< fieldNode.getAttributes().getLength();idy++){
						Node linkChildFieldNode = fieldNode.getAttributes().item(idy);
						if(linkChildFieldNode.getNodeName().equalsIgnoreCase("type")){
							nodeName = String.format(Locale.ENGLISH,"%s%s",fieldNode.getNodeName(),linkChildFieldNode.getNodeName());
							nodeValue = linkChildFieldNode.getTextContent();
							break;
						}
					}
				}
				fields.put(nodeName, nodeValue);	
			}
		}	
		DecodedResource resource = new DecodedResource();
		resource.setModelName("atom.entry");
		resource.setIdentifier((String)fields.get("id"));	
		resource.setFields(fields);
		return resource;
	}
}
