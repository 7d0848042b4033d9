/*
 * Represents a firmware version as major, minor, a secondary kind (none, release candidate or
 * patch) with its number, and a branch number. Values come from five bytes of a buffer, from
 * another SMPVersion, or from text such as v1.2rc3_5 parsed by getVersionFromString, and
 * getVersionString formats them back. compare orders versions by major, then minor, then
 * optionally by secondary kind and number. equalsWith tests equality loosely or strictly, and
 * neither it nor compare looks at the branch.
 */
package com.cyteno.plusmesh.data;

public class SMPVersion {

    static final int SMP_VERSION_SECONDARY_TYPE_NONE = 0;
    static final int SMP_VERSION_SECONDARY_TYPE_RC = 1;
    static final int SMP_VERSION_SECONDARY_TYPE_PATCH = 2;

    int versionMajor;
    int versionMinor;
    int versionSecondaryType;
    int versionSecondary;
    int versionBranch;

    public SMPVersion() {
        initialize();
    }

    /**
     * If the text does not parse, the fields keep Java's default 0, so the result isEmpty.
     */
    public SMPVersion(String version) {
        initialize(version);
    }

    public void initialize() {
        this.versionMajor = 0;
        this.versionMinor = 0;
        this.versionSecondaryType = SMP_VERSION_SECONDARY_TYPE_NONE;
        this.versionSecondary = 0;
        this.versionBranch = 0;
    }

    public void initialize(String version) {
        getVersionFromString(this, version);
    }

    /**
     * Reads five bytes in the order major, minor, secondary type, secondary, branch, each unsigned
     * 0 to 255, so buffer needs offset + 5 bytes.
     */
    public void initialize(byte[] buffer, int offset) {
        this.versionMajor = buffer[offset] & 0xFF;
        this.versionMinor = buffer[offset + 1] & 0xFF;
        this.versionSecondaryType = buffer[offset + 2] & 0xFF;
        this.versionSecondary = buffer[offset + 3] & 0xFF;
        this.versionBranch = buffer[offset + 4] & 0xFF;
    }

    public void copyWith(SMPVersion version) {
        this.versionMajor = version.versionMajor;
        this.versionMinor = version.versionMinor;
        this.versionSecondaryType = version.versionSecondaryType;
        this.versionSecondary = version.versionSecondary;
        this.versionBranch = version.versionBranch;
    }

    public boolean isEmpty() {
        return this.versionMajor == 0 && this.versionMinor == 0 && this.versionSecondaryType == 0 && this.versionSecondary == 0 && this.versionBranch == 0;
    }

    /**
     * Non-strict mode matches on major and minor only, while strict mode also needs the same
     * secondary type and number; for example, 1.2rc3 and 1.2.3 are equal loosely but not strictly.
     */
    public boolean equalsWith(SMPVersion version, boolean strict) {

        if (versionMajor == version.versionMajor && versionMinor == version.versionMinor) {
            if (!strict) {
                return true;
            }

            return this.versionSecondaryType == version.versionSecondaryType && this.versionSecondary == version.versionSecondary;

        } else {
            return false;
        }
    }

    /**
     * Returns a signed difference like a Comparator, not just -1, 0 or 1; for example, 3.1 against
     * 1.9 returns 2.
     */
    public int compare(SMPVersion version, boolean compareSecondary) {
        int compareTypeSelf;
        int compareType;

        if (this.versionMajor != version.versionMajor) {
            return this.versionMajor - version.versionMajor;

        } else if (this.versionMinor != version.versionMinor) {
            return this.versionMinor - version.versionMinor;

        } else if (!compareSecondary)  {
            return 0;

        } else {
            // A release candidate sorts before the plain and patch versions
            compareTypeSelf = this.versionSecondaryType;
            if (compareTypeSelf == SMP_VERSION_SECONDARY_TYPE_RC) {
                compareTypeSelf = -1;
            }
            compareType = version.versionSecondaryType;
            if (compareType == SMP_VERSION_SECONDARY_TYPE_RC) {
                compareType = -1;
            }

            // With RC mapped to -1 the order is RC, then none, then patch: 1.2rc3 against 1.2
            // gives -1 - 0 = -1, and 1.2.1 against 1.2 gives 2 - 0 = 2.
            if (compareTypeSelf != compareType) {
                return compareTypeSelf - compareType;

            } else if (this.versionSecondary != version.versionSecondary) {
                return this.versionSecondary - version.versionSecondary;

            } else {
                return 0;
            }
        }
    }

    /**
     * Returns null for an all-zero version; otherwise major 1, minor 2, patch 3 and branch 4 give
     * 1.2.3_4, and an RC secondary of 3 gives 1.2rc3.
     */
    public String getVersionString(boolean isShowsBranch) {

        if (this.isEmpty()) {
            return null;
        }

        String version = this.versionMajor + "." + this.versionMinor;

        if (this.versionSecondaryType != SMP_VERSION_SECONDARY_TYPE_NONE) {
            if (this.versionSecondaryType == SMP_VERSION_SECONDARY_TYPE_PATCH) {
                version += ".";

            } else if (this.versionSecondaryType == SMP_VERSION_SECONDARY_TYPE_RC) {
                version += "rc";
            }

            version += this.versionSecondary;
        }

        if (isShowsBranch) {
            version += "_" + this.versionBranch;
        }

        return version;
    }

    /**
     * Writes into version only on success; it returns false and leaves version untouched when
     * major, minor or secondary is not an integer, while a branch that fails to parse just stays
     * 0. Tracing v1.2rc3_5+b: the leading v and everything from + on are dropped, leaving
     * 1.2rc3_5. The first dot splits major 1 from 2rc3_5, rc splits minor 2 from 3_5, and the
     * underscore splits secondary 3 from branch 5.
     */
    static boolean getVersionFromString(SMPVersion version, String value) {

        String decimal;
        int versionSecondaryType = SMP_VERSION_SECONDARY_TYPE_NONE;
        int versionMajor, versionMinor, versionSecondary;
        int versionBranch = 0;
        String majorString = null;
        String minorString = null;
        String secondaryString = null;
        String branchString = null;
        int indexDecimal, indexPlusSymbol, indexRC, indexUnderscore;

        if (value == null || value.length() < 1) {
            return false;
        }

        decimal = value;
        if (decimal.length() < 1) {
            return false;
        }

        if (decimal.charAt(0) == 'v' || decimal.charAt(0) == 'V') {
            decimal = decimal.substring(1);
        }

        // After the prefix is dropped at least three characters are needed, the shortest accepted
        // form being like 1.2.
        if (decimal.length() < 3) {
            return false;
        }

        indexPlusSymbol = decimal.indexOf('+');
        if (indexPlusSymbol > -1) {
            decimal = decimal.substring(0, indexPlusSymbol);
        }

        indexDecimal = decimal.indexOf('.');
        if (indexDecimal == -1) {
            return false;
        }
        majorString = decimal.substring(0, indexDecimal);
        minorString = decimal.substring(indexDecimal + 1);

        indexRC = minorString.indexOf("rc");
        // Without rc, a second dot marks a patch, so 1.2.7 gives minor 2 and patch 7; with no
        // second dot the secondary is 0 of type none.
        if (indexRC == -1) {
            indexDecimal = minorString.indexOf('.');
            if (indexDecimal == -1) {
                secondaryString = "0";
                versionSecondaryType = SMP_VERSION_SECONDARY_TYPE_NONE;

            } else {
                secondaryString = minorString.substring(indexDecimal + 1);
                minorString = minorString.substring(0, indexDecimal);
                versionSecondaryType = SMP_VERSION_SECONDARY_TYPE_PATCH;
            }

        } else {
            versionSecondaryType = SMP_VERSION_SECONDARY_TYPE_RC;
            secondaryString = minorString.substring(indexRC+2);
            minorString = minorString.substring(0, indexRC);
        }

        // The branch follows an underscore after the last version part
        if (versionSecondaryType == SMP_VERSION_SECONDARY_TYPE_NONE) {
            // With no secondary part the underscore sits in the minor text, so 1.2_7 gives minor 2
            // and branch 7.
            indexUnderscore = minorString.indexOf('_');
            if (indexUnderscore == -1) {
                branchString = "0";

            } else {
                branchString = minorString.substring(indexUnderscore+1);
                minorString = minorString.substring(0, indexUnderscore);
            }

        } else {
            indexUnderscore = secondaryString.indexOf('_');
            if (indexUnderscore == -1) {
                branchString = "0";

            } else {
                branchString = secondaryString.substring(indexUnderscore+1);
                secondaryString = secondaryString.substring(0, indexUnderscore);
            }
        }

        try {
            versionMajor = Integer.parseInt(majorString);
            versionMinor = Integer.parseInt(minorString);
            versionSecondary = Integer.parseInt(secondaryString);

        } catch (Exception e) {
            return false;
        }

        try {
            versionBranch = Integer.parseInt(branchString);

        } catch (Exception e) {
        }

        version.versionMajor = versionMajor;
        version.versionMinor = versionMinor;
        version.versionSecondaryType = versionSecondaryType;
        version.versionSecondary = versionSecondary;
        version.versionBranch = versionBranch;

        return true;
    }

}
