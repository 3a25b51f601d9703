package com.selmevia.publisher.common.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrInputDocument;

/**
 * An object stored as one Solr document: its fields, in the order added, each with its values as
 * strings, and the parts whose fields go into the same document.
 */
public abstract class SolrObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is one static logger for all subclasses, named after SolrObject.
	 */
	protected static final Log logger = LogFactory.getLog(SolrObject.class);

	/**
	 * Keys keep their first-insertion order. A value list can hold nulls.
	 */
	protected Map<String, List<String>> fieldLinkedHashMap = new LinkedHashMap<String, List<String>>();

	protected List<SolrObject> partList = new ArrayList<SolrObject>();

	protected String source;

	protected String columnFamilyName;

	protected boolean commit;

	protected boolean indexInitiated;

	protected String status;

	public void addField(String name, Object value) {
		addField(name, value, true);
	}

	/**
	 * Appends the value as a string; a collection adds each element. With allowDuplicate false a
	 * value the field already holds is not added again.
	 */
	public void addField(String name, Object value, boolean allowDuplicate) {
		// Elements are added one at a time, so nested collections are flattened. An empty
		// collection adds no key.
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				addField(name, element, allowDuplicate);
			}
			return;
		}
		// A null value is stored as a null entry, not skipped.
		String s = value == null ? null : value.toString();
		List<String> values = fieldLinkedHashMap.computeIfAbsent(name, k -> new ArrayList<String>());
		// With allowDuplicate false, adding "a" twice keeps one "a". With true, both are kept.
		if (allowDuplicate || !values.contains(s)) {
			values.add(s);
		}
	}

	public String getFieldValue(String name) {
		List<String> values = fieldLinkedHashMap.get(name);
		// A field whose list is empty reads as null, the same as an absent field.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public List<String> fieldValueList(String name) {
		// This returns the live list or null. Changing the list changes this object.
		return fieldLinkedHashMap.get(name);
	}

	public String id() {
		return getFieldValue("id");
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public void setIndexInitiated(boolean indexInitiated) {
		this.indexInitiated = indexInitiated;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	protected abstract SolrInputDocument prepareSolrInputDocument(SolrInputDocument sDoc);

	/**
	 * Copies the field values into target, each field as a fresh list.
	 */
	protected void clone(SolrObject target) {
		for (Map.Entry<String, List<String>> e : fieldLinkedHashMap.entrySet()) {
			// The lists are copied but the strings are shared. Keys already in target are
			// replaced.
			target.fieldLinkedHashMap.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
	}

	/**
	 * Gives target this object's parts and returns it.
	 */
	protected <T extends SolrObject> T prepareObject(T target) {
		// The parts are appended to target's list, so target ends up sharing the same part
		// objects.
		target.partList.addAll(partList);
		return target;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + fieldLinkedHashMap;
	}
}
