/*
 * Holds hardware properties grouped as categories of entities of key/value properties, each
 * property optionally tagged with the kinds of change that may alter it. toIDString renders the
 * properties that pass a change filter into a sorted, versioned text. toHid hashes that text with
 * SHA-256 and puts a six-hex-digit features flag in front, which getFeatures decodes back into
 * HIDFeature values. _getChangedKeys compares two snapshots under the same filter. getCategories
 * and _getCategory create the categories map lazily.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.HexFormatter;

public class HardwareInfoStorable implements Storable {

    public HardwareInfoStorable() {
    }

    /**
     * @return the staticHID
     */
    public String getStaticHID() {
        return staticHID;
    }

    /**
     * @param staticHID
     *            the staticHID to set
     */
    public void setStaticHID(String staticHID) {
        this.staticHID = staticHID;
    }

    /**
     * @return the dynamicHID
     */
    public String getDynamicHID() {
        return dynamicHID;
    }

    /**
     * @param dynamicHID
     *            the dynamicHID to set
     */
    public void setDynamicHID(String dynamicHID) {
        this.dynamicHID = dynamicHID;
    }

    /**
     * @return the time
     */
    public long getTime() {
        return time;
    }

    /**
     * @param time
     *            the time to set
     */
    public void setTime(long time) {
        this.time = time;
    }

    public static final TypeRef<HardwareInfoStorable> TYPE           = new TypeRef<HardwareInfoStorable>(HardwareInfoStorable.class) {
                                                                     };

    /**
     * Written into the first line of every ID string, so changing it changes every hash toHid
     * produces.
     */
    private static final String                       VERSION        = "8";
    private String                                    staticHID;
    private String                                    dynamicHID;
    private long                                      time;

    /**
     * The features flag is 3 bytes, written as 6 hex digits, so bit positions 0 to 23 fit.
     */
    private static final int                          FEATURES_FLAG_BYTES = 3;

    static {
        // At class load, each public field whose name starts with CONTAINS_ must hold a distinct
        // number below 24. A duplicate or too-high value fails class initialisation with a
        // RuntimeException wrapping the one thrown here, since the catch below catches those too.
        final HashSet<Object> dupe = new HashSet<Object>();
        for (final Field f : HardwareInfoStorable.class.getFields()) {
            if (f.getName().startsWith("CONTAINS_")) {
                try {
                    if (!dupe.add(f.get(null))) {
                        throw new RuntimeException("BIT Set FLAG DUPE");
                    }
                    if (((Number) f.get(null)).intValue() >= FEATURES_FLAG_BYTES * 8) {
                        throw new RuntimeException("BIT Is higher than " + FEATURES_FLAG_BYTES * 8);
                    }
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Builds the textual identifier. Properties with change options that are
     * not all listed in additionalValues are skipped.
     *
     * @param addOptions
     *            append the change options of each property
     * @param additionalValues
     *            which values should still be included in the calc
     */
    public String toIDString(boolean addOptions, MayChangeOn... additionalValues) {

        // This pass finds the longest property key, which sets the column the equals signs line up
        // at, and makes categories non-null for the direct access below. It reads every property,
        // filtered or not, and needs a non-null key and value for each, since both lengths are
        // read.
        int maxPropLength = 0;
        int maxValueLength = 0;
        for (final Category c : getCategories().values()) {
            for (final Entity e : c.getEntities()) {
                for (final Property prop : e.getProperties()) {
                    maxPropLength = Math.max(maxPropLength, prop.getKey().length());
                    maxValueLength = Math.max(maxValueLength, prop.getValue().length());

                }
            }
        }

        // HashMap order is unspecified, so category names are sorted to keep the text, and so its
        // hash, the same for the same data.
        final ArrayList<String> keys = new ArrayList<String>(categories.keySet());
        Collections.sort(keys);
        final StringBuilder sb = new StringBuilder();
        sb.append("HID Version ").append(VERSION).append("\r\n");
        for (final String key : keys) {
            final Category cat = categories.get(key);
            cat.sort();
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(StringUtils.fillPost(cat.getName(), "=", 90));
            // Entity numbers restart at 1 in each category and advance only when an entity has a
            // property that passes the filter, so an entity whose properties are all skipped gets
            // neither header nor number.
            int i = 1;
            for (final Entity es : cat.getEntities()) {
                boolean addedEntityHeader = false;
                for (final Property p : es.getProperties()) {
                    // A property with options is kept only if every one of its options is in
                    // additionalValues; null or empty options always pass. Example: options LOCALE
                    // and ANYTIME with additionalValues LOCALE leave ANYTIME in req, so the
                    // property is skipped; adding ANYTIME to additionalValues keeps it.
                    if (p.getOptions() != null) {
                        final HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(p.getOptions()));
                        for (final MayChangeOn mco : additionalValues) {
                            req.remove(mco);
                        }
                        if (req.size() > 0) {
                            continue;
                        }
                    }
                    if (!addedEntityHeader) {
                        sb.append("\r\n");
                        sb.append(StringUtils.fillPost("   Entity " + i++, "-", 90));
                        addedEntityHeader = true;
                    }
                    // The builder already holds the version line, so this check always passes and
                    // each property starts on a new line.
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    // The width is the longest key plus the six-space indent plus three, so every
                    // equals sign in the text falls in one column.
                    sb.append(StringUtils.fillPost("      " + p.getKey(), " ", maxPropLength + 3 + 6));
                    sb.append(" = ");
                    sb.append(p.getValue());
                    // With addOptions the change options follow each value, printed as null when a
                    // property has none.
                    if (addOptions) {
                        sb.append(" " + Arrays.toString(p.getOptions()));
                    }

                }
            }
        }
        return sb.toString();

    }

    @Override
    public String toString() {
        // Passes every MayChangeOn value, so no property is filtered out, and shows options, so
        // this text differs from the one toHid hashes.
        return toIDString(true, MayChangeOn.values());
    }

    /**
     * The result is six hex digits of feature flags followed by the SHA-256 of toIDString(false,
     * additionalValues). The flags collect each additionalValues entry's feature bit, each
     * non-null feature an important WMIProperty returns for a kept property, and fixed bits for
     * the Windows machine IDs and the TPM PCR0 and endorsement key. Example: LOCALE (bit 1) plus a
     * kept Windows SQMClient.MachineId (bit 11) gives 2 + 2048 = 2050, bytes 08 02, padded to
     * 000802.
     */
    public String toHid(WMIProperty[] importants, MayChangeOn... additionalValues) {
        final String idString = toIDString(false, additionalValues);
        BigInteger includedExtras = new BigInteger("0", 10);
        for (final MayChangeOn c : additionalValues) {
            includedExtras = includedExtras.setBit(c.feature.bit);
        }

        // categories is non-null here because toIDString above went through getCategories. This
        // pass uses the same filter as that text, so a bit is set only for a property that was
        // also hashed.
        for (final Category c : categories.values()) {
            for (final Entity e : c.getEntities()) {
                for (final Property prop : e.getProperties()) {
                    if (prop.getOptions() != null) {
                        final HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(prop.getOptions()));
                        for (final MayChangeOn mco : additionalValues) {
                            req.remove(mco);
                        }
                        if (req.size() > 0) {
                            continue;
                        }
                    }

                    for (final WMIProperty p : importants) {
                        final HIDFeature feature = p.getFeaturesBitToSet(c, e, prop);
                        if (feature != null) {
                            includedExtras = includedExtras.setBit(feature.bit);
                        }
                    }
                    if ("Windows".equals(c.getName())) {
                        if ("SQMClient.MachineId".equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.WINDOWS_SQM_ID.bit);
                        } else if ("Cryptography.MachineGuid".equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.WINDOWS_CRYPTO_GUID.bit);
                        }

                    }
                    if ("TrustedPlatformModule".equals(c.getName())) {
                        if ("TpmPcr0".equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.TPM_PCR0.bit);
                        }
                        if ("TpmEndPub".equals(prop.getKey())) {
                            includedExtras = includedExtras.setBit(HIDFeature.TPM_ENDORSEMENT_PUB.bit);
                        }
                    }

                }
            }
        }
        // toByteArray gives at least one byte, so a zero value becomes 000000 after padding; with
        // bits no higher than 17 the array stays within three bytes.
        final byte[] ba = includedExtras.toByteArray();
        String featuresFlag = HexFormatter.byteArrayToHex(ba);
        featuresFlag = StringUtils.fillPre(featuresFlag, "0", FEATURES_FLAG_BYTES * 2);
        return featuresFlag + Hash.getSHA256(idString);
    }

    private HashMap<String, Category> categories;

    /**
     * Returns the category with this name, creating and registering it on first request, so
     * repeated calls for one key share a single Category.
     */
    public Category _getCategory(String key) {
        if (categories == null) {
            categories = new HashMap<String, Category>();
        }
        Category ret = categories.get(key);
        if (ret == null) {
            categories.put(key, ret = new Category(key));
        }
        return ret;
    }

    public static final String INFO                              = "Info";
    public static final String OPERATING_SYSTEM_NAME             = "OperatingSystemName";
    public static final String OPERATING_SYSTEM_VERSION          = "OperatingSystemVersion";
    public static final String SYSTEM_MODEL                      = "SystemModel";
    public static final String BIOS_VERSION                      = "BiosVersion";
    public static final String SYSTEM_MANUFACTURER               = "SystemManufacturer";
    public static final String DEVICE_ID                         = "DeviceID";
    public static final String PNP_DEVICE_ID                     = "PNPDeviceID";
    public static final String CRYPTOGRAPHY_MACHINE_GUID         = "Cryptography.MachineGuid";
    public static final String WINDOWS                           = "Windows";
    public static final String SQM_CLIENT_MACHINE_ID             = "SQMClient.MachineId";

    public static final String TPM           = "TrustedPlatformModule";

    public static final String TPM_FIRMWARE                      = "TpmFirmware";
    public static final String TPM_LEVEL                         = "TpmLevel";
    public static final String TPM_REVISION                      = "TpmRevision";
    public static final String TPM_VENDOR                        = "TpmVendor";
    public static final String TPM_VERSION                       = "TpmVersion";
    public static final String PCP_PLATFORM                      = "PcpPlatform";
    public static final String PCP_PROVIDER_VERSION              = "PcpProviderVersion";
    public static final String TPM_PCR_0                         = "TpmPcr0";
    public static final String TPM_DEVICE_ID                     = "TpmDeviceID";
    public static final String TPM_ENDORSEMENT_PUB               = "TpmEndPub";

    public static final String LINUX = "Linux";

    /**
     * @return the categories
     */
    public HashMap<String, Category> getCategories() {
        if (categories == null) {
            categories = new HashMap<String, Category>();

        }
        return categories;
    }

    /**
     * @param categories
     *            the categories to set
     */
    public void setCategories(HashMap<String, Category> categories) {
        this.categories = categories;
    }

    /**
     * Returns each category.key whose set of kept values differs between this snapshot and o, both
     * filtered with the same changeOns. Values are compared as sets, so order and repeats do not
     * count: a, b against b, a, a is equal, while a key found on only one side is always reported.
     * Result order follows HashSet iteration and is unspecified.
     */
    public ArrayList<String> _getChangedKeys(HardwareInfoStorable o, MayChangeOn... changeOns) {
        final ArrayList<String> ret = new ArrayList<String>();
        final HashMap<String, HashSet<String>> own = toCompare(changeOns);
        final HashMap<String, HashSet<String>> other = o.toCompare(changeOns);
        final HashSet<String> keys = new HashSet<String>();
        keys.addAll(own.keySet());
        keys.addAll(other.keySet());
        for (final String key : keys) {
            HashSet<String> va = own.get(key);
            HashSet<String> vb = other.get(key);
            if (va == null) {
                va = new HashSet<String>();
            }
            if (vb == null) {
                vb = new HashSet<String>();
            }
            if (!va.equals(vb)) {
                ret.add(key);
            }
        }

        return ret;
    }

    /**
     * Collects all values per "category.key" of the properties that pass the
     * change option filter.
     */
    private HashMap<String, HashSet<String>> toCompare(MayChangeOn[] changeOns) {
        final HashMap<String, HashSet<String>> ret = new HashMap<String, HashSet<String>>();
        for (final Category c : getCategories().values()) {
            for (final Entity e : c.getEntities()) {
                for (final Property p : e.getProperties()) {
                    if (p.getOptions() != null) {
                        final HashSet<MayChangeOn> req = new HashSet<MayChangeOn>(Arrays.asList(p.getOptions()));
                        for (final MayChangeOn mco : changeOns) {
                            req.remove(mco);
                        }
                        if (req.size() > 0) {
                            continue;
                        }
                    }
                    // Keys join category name and property key, so the same key under several
                    // entities of one category collects into one set.
                    final String key = c.getName() + "." + p.getKey();
                    HashSet<String> list = ret.get(key);
                    if (list == null) {
                        ret.put(key, list = new HashSet<String>());
                    }
                    list.add(p.getValue());
                }
            }

        }
        return ret;
    }

    /**
     * Reads the first six characters of a toHid result as a hex number and lists each HIDFeature
     * whose bit is set, in enum order. Example: 000802 gives MAY_CHANGE_ON_LOCALE and
     * WINDOWS_SQM_ID. A string shorter than six characters, or with non-hex characters there,
     * throws.
     */
    public static ArrayList<HIDFeature> getFeatures(String hid) {
        final ArrayList<HIDFeature> ret = new ArrayList<HIDFeature>();
        final BigInteger features = new BigInteger(hid.substring(0, FEATURES_FLAG_BYTES * 2), 16);
        for (final HIDFeature f : HIDFeature.values()) {
            if (features.testBit(f.bit)) {
                ret.add(f);
            }
        }
        return ret;
    }
}
