/*
 * Holds a mesh group record: a four-byte id, a name, an optional alias and a fixed array of 11
 * SMPMeshPort members. The id array and member objects are allocated once, then reset or
 * overwritten in place by initialize, copyWith and setMemberAt. References handed out by getID,
 * getMembers or getMemberAt therefore stay tied to this group. Identity rests on the id alone:
 * equalsWith compares only id bytes, and isEmpty treats an all-zero id as no group.
 */
package com.cyteno.plusmesh.data;

public class SMPGroup {

    public static final String KEY_ALIAS = "ALIAS";
    public static final String KEY_ID = "ID";
    public static final String KEY_NAME = "NAME";

    public static final int SMP_GROUP_ID_LENGTH = 4;

    public static final int SMP_GROUP_MEMBERS_LENGTH = 11;

    byte[] id;
    String name;
    String alias;
    SMPMeshPort[] members;

    public SMPGroup() {
        initialize();
    }

    public SMPGroup(SMPGroup group) {
        initialize();
        copyWith(group);
    }

    /**
     * Copies as many bytes as both arrays hold; a shorter source leaves the remaining id bytes
     * unchanged, and a longer one is cut to 4.
     */
    public void setID(byte[] id) {
        for (int i = 0; i < this.id.length && i < id.length; i++) {
            this.id[i] = id[i];
        }
    }

    /**
     * Takes the 4 bytes starting at offset, so bdAddress needs at least offset + 4 bytes.
     */
    public void setID(byte[] bdAddress, int offset) {
        for (int i = 0; i < id.length; i++) {
            id[i] = bdAddress[offset + i];
        }
    }

    public void setIDAt(byte mbyte, int index) {
        id[index] = mbyte;
    }

    /**
     * Prints the id as 8 uppercase hex digits, masking each byte so negative bytes still print as
     * two digits.
     */
    public String getIDString() {
        return String.format("%02X%02X%02X%02X", id[0] & 0xFF, id[1] & 0xFF, id[2] & 0xFF, id[3] & 0xFF);
    }

    public byte[] getID() {
        return id;
    }

    public byte getIDAt(int index) {
        return id[index];
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Falls back to the name, which may itself be null, when the alias is null or empty.
     */
    public String getCaption() {
        if (alias != null && alias.length() > 0) {
            return alias;
        } else {
            return name;
        }
    }

    /**
     * Reuses existing arrays and only clears them, so repeated calls keep the same id array and
     * member objects.
     */
    public void initialize() {

        if (id == null)
            id = new byte[SMP_GROUP_ID_LENGTH];

        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) 0;
        }

        setName(null);
        setAlias(null);
        if (members == null) {
            members = new SMPMeshPort[SMP_GROUP_MEMBERS_LENGTH];
            for (int i = 0; i < members.length; i++) {
                members[i] = new SMPMeshPort();
            }
        }

        for (int i = 0; i < members.length; i++) {
            members[i].initialize();
        }
    }

    public void copyWith(SMPGroup group) {

        for (int i = 0; i < id.length; i++) {
            setIDAt(group.getIDAt(i), i);
        }
        setName(group.getName());
        setAlias(group.getAlias());

        for (int i = 0; i < members.length; i++) {
            members[i].copyWith(group.members[i]);
        }
    }

    public boolean equalsWith(SMPGroup group) {

        for (int i = 0; i < id.length; i++) {
            if (getIDAt(i) != group.getIDAt(i)) {
                return false;
            }
        }

        return true;
    }

    public boolean isEmpty() {
        return id[0] == 0x00 && id[1] == 0x00 && id[2] == 0x00 && id[3] == 0x00;
    }

    public SMPMeshPort[] getMembers() {
        return members;
    }

    public SMPMeshPort getMemberAt(int index) {
        return members[index];
    }

    /**
     * Copies the member's fields into the existing slot instead of storing the passed reference.
     */
    public void setMemberAt(SMPMeshPort member, int index) {
        members[index].copyWith(member);
    }

}
