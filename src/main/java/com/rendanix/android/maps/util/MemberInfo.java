/*
 * One node of the member tree, linked to its parent by ParentId (null when there is none).
 * UserTreeActivity reads and writes TreeLevel and Expanded as view state. A clone is shallow, but
 * its fields are primitives, immutable boxed values or Strings.
 */
package com.rendanix.android.maps.util;

public class MemberInfo implements Cloneable {
    public int Id;
    public int TypeId;
    public Integer ParentId = null;
    public Integer DeviceCount ;
    public Integer EnabledCount ;
    public Integer DisabledCount ;
    public Integer TotalCount;
    public String FullName;
    public String UserName;
    public String displayID;
    public boolean isParsed=false;
    public boolean isValid;
    public int TreeLevel;
    public Boolean Expanded=false;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
