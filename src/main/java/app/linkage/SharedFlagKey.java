/*
 * A boolean setting key whose default value is false.
 */
package app.linkage;

class SharedFlagKey implements SettingKey<Boolean> {
    @Override
    public Boolean defaultValue() {
        return false;
    }
}
