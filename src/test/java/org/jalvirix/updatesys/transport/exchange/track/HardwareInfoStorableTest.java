package org.jalvirix.updatesys.transport.exchange.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class HardwareInfoStorableTest {
    private static final WMIProperty[] DISK = { new WMIProperty() {
        public String name() {
            return "DISK";
        }

        public MayChangeOn[] getChangeOptions() {
            return null;
        }

        public String getWMITableName() {
            return "Win32_DiskDrive";
        }

        public String getCategoryName() {
            return "Disk";
        }

        public HIDFeature getFeaturesBitToSet(Category category, Entity entity, Property property) {
            return "SerialNumber".equals(property.getKey()) ? HIDFeature.HDD_SERIAL : null;
        }
    } };

    /** Adds one entity with the given key/value pairs, all with the same change options. */
    private static void add(final HardwareInfoStorable info, final String category, final MayChangeOn[] options, final String... keyValues) {
        final Entity entity = new Entity();
        for (int i = 0; i < keyValues.length; i += 2) {
            entity.getProperties().add(new Property(keyValues[i], options, keyValues[i + 1]));
        }
        info._getCategory(category).getEntities().add(entity);
    }

    @Test
    void hidFlagsOrderAndChangedKeys() {
        final HardwareInfoStorable info = new HardwareInfoStorable();
        add(info, HardwareInfoStorable.WINDOWS, null, HardwareInfoStorable.SQM_CLIENT_MACHINE_ID, "sqm-1");
        add(info, "Disk", new MayChangeOn[] { MayChangeOn.LOCALE }, "SerialNumber", "WD-1");
        final String plain = info.toHid(DISK);
        assertEquals(6 + 64, plain.length());
        // Without LOCALE the locale-bound serial is neither hashed nor flagged.
        assertEquals(Arrays.asList(HIDFeature.WINDOWS_SQM_ID), HardwareInfoStorable.getFeatures(plain));
        final String withLocale = info.toHid(DISK, MayChangeOn.LOCALE);
        assertEquals(Arrays.asList(HIDFeature.MAY_CHANGE_ON_LOCALE, HIDFeature.HDD_SERIAL, HIDFeature.WINDOWS_SQM_ID), HardwareInfoStorable.getFeatures(withLocale));
        assertNotEquals(plain.substring(6), withLocale.substring(6));
        assertEquals(Arrays.asList(HIDFeature.MAY_CHANGE_ON_BIOS_FW_DRV_UPDATE, HIDFeature.MAY_CHANGE_ON_ANYTIME), HardwareInfoStorable.getFeatures("000009"));
        final HardwareInfoStorable a = new HardwareInfoStorable();
        add(a, "Disk", null, "SerialNumber", "A");
        add(a, "Disk", null, "SerialNumber", "B");
        add(a, "Bios", null, "Version", "1");
        final HardwareInfoStorable b = new HardwareInfoStorable();
        add(b, "Bios", null, "Version", "1");
        add(b, "Disk", null, "SerialNumber", "B");
        add(b, "Disk", null, "SerialNumber", "A");
        assertEquals(a.toHid(DISK), b.toHid(DISK));
        b._getCategory("Disk").getEntities().get(0).getProperties().get(0).setValue("C");
        assertNotEquals(a.toHid(DISK), b.toHid(DISK));
        final HardwareInfoStorable before = new HardwareInfoStorable();
        add(before, "Disk", null, "SerialNumber", "A", "Model", "M");
        add(before, "Disk", null, "SerialNumber", "B", "Model", "M");
        add(before, "Bios", null, "Version", "1");
        add(before, "Net", new MayChangeOn[] { MayChangeOn.ANYTIME }, "MAC", "00:11");
        final HardwareInfoStorable after = new HardwareInfoStorable();
        // Same serials in another order plus a duplicate: unchanged. Model gains a value.
        add(after, "Disk", null, "SerialNumber", "B", "Model", "M");
        add(after, "Disk", null, "SerialNumber", "A", "Model", "X");
        add(after, "Disk", null, "SerialNumber", "A");
        add(after, "Cpu", null, "Name", "i7");
        add(after, "Net", new MayChangeOn[] { MayChangeOn.ANYTIME }, "MAC", "22:33");

        final ArrayList<String> changed = before._getChangedKeys(after);
        Collections.sort(changed);
        assertEquals(Arrays.asList("Bios.Version", "Cpu.Name", "Disk.Model"), changed);
        final ArrayList<String> withAnytime = before._getChangedKeys(after, MayChangeOn.ANYTIME);
        assertEquals(4, withAnytime.size());
    }
}
