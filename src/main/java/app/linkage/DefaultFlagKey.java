/*
 * A boolean setting key whose default value is false.
 */
package app.linkage;

class DefaultFlagKey implements SettingKey<Boolean> {
    @Override
    public Boolean defaultValue() {
        return false;
    }
}
