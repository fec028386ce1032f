/*
 * Holds one attribute's parent and child values, a string-keyed map, and a deleted flag for each
 * side. The flags are stored as the strings "YES" or "NO" but are read and written through boolean
 * methods. The six-argument constructor reduces any other flag text to "NO". Both values are kept
 * as Object, so any type passes through unchanged.
 */
package oracle.spatial.network.nfe.workspace;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which associates a certain feature attribute with its value from both parent network
 * and child network.
 * For feature attributes which are not conflictual, parent and child values are identical.
 */
public class ConflictDescriptor {
	
	/**
	 * The no-argument constructor starts this as an empty HashMap; the full constructor and the
	 * setter store the caller's map itself, so later changes to that map show here.
	 */
	private Map<String, String> keyList;
	private String attribute;
	private Object parentValue;
	private Object childValue;
	/**
	 * Every write in this class leaves these two flags as exactly "YES" or "NO".
	 */
	private String parentDeleted;
	private String childDeleted;

	/**
	 * With no arguments, neither side is marked deleted and the attribute and both values are
	 * null.
	 */
	public ConflictDescriptor() {
		this.keyList = new HashMap<String, String>();
		this.attribute = null;
		this.parentValue = null;
		this.childValue = null;
		this.parentDeleted = "NO";
		this.childDeleted = "NO";
		
	}

	public ConflictDescriptor(Map<String, String> keyList, String attribute,
			Object parentValue, Object childValue, String parentRecordDeleted, String childRecordDeleted) {
		this.keyList = keyList;
		this.attribute = attribute;
		this.parentValue = parentValue;
		this.childValue = childValue;
		// Only "yes" or "no", in any case, is accepted and stored upper-cased; null or any other
		// text becomes "NO". For example, "yes" becomes "YES", while "Y" or "" becomes "NO".
		if( parentRecordDeleted != null &&  
				(parentRecordDeleted.equalsIgnoreCase( "NO") ||  parentRecordDeleted.equalsIgnoreCase( "YES")))
			this.parentDeleted = parentRecordDeleted.toUpperCase();
		else
			this.parentDeleted  = "NO";
		
		if( childRecordDeleted != null && 
			(childRecordDeleted.equalsIgnoreCase( "NO") ||  childRecordDeleted.equalsIgnoreCase( "YES")))
			this.childDeleted = childRecordDeleted.toUpperCase();
		else
			this.childDeleted  = "NO";		
		
	}

	public Map<String, String> getKeyList() {
		return keyList;
	}

	public void setKeyList(Map<String, String> keyList) {
		this.keyList = keyList;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public Object getParentValue() {
		return parentValue;
	}

	public void setParentValue(Object parentValue) {
		this.parentValue = parentValue;
	}

	public Object getChildValue() {
		return childValue;
	}

	public void setChildValue(Object childValue) {
		this.childValue = childValue;
	}


	/**
	 * The check ignores case and treats a null flag as not deleted.
	 */
	public boolean isParentRecordDeleted() {
		if( this.parentDeleted != null && this.parentDeleted.equalsIgnoreCase("YES") )
			return true;
		return false;
	}

	/**
	 * Maps the boolean back to the stored "YES"/"NO" form read by isParentRecordDeleted.
	 */
	public void setParentRecordDeleted(boolean isDeleted) {
		if( isDeleted)
			this.parentDeleted = "YES";
		else
			this.parentDeleted =  "NO";
	}
	
	/**
	 * Same rule as the parent side: true only for "YES".
	 */
	public boolean isChildRecordDeleted() {
		if( this.childDeleted != null && this.childDeleted.equalsIgnoreCase("YES") )
			return true;
		return false;
	}

	/**
	 * Writes "YES" or "NO" so isChildRecordDeleted reads it back unchanged.
	 */
	public void setChildRecordDeleted(boolean isChildRecordDeleted) {
		if( isChildRecordDeleted)
			this.childDeleted = "YES";
		else
			this.childDeleted =  "NO";
	}

}
