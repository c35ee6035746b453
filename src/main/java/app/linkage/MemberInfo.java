package app.linkage;

/** 
 * Name, owner, descriptor and access flags of a class member. */

class MemberInfo
{
    String name;
    String owner;
    String descriptor;
    /**
     * Fields are stored exactly as passed, with no checks.
     */
    int access;
    
    MemberInfo (String mname, String owner, String desc, int access)
    {
	this.name = mname;
	this.owner = owner;
	this.descriptor = desc;
	this.access = access;
    }
}
