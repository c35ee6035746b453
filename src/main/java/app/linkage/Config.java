package app.linkage;

/** The owner of the entries a {@link SettingsReader} reads, one block of lines each. */
class Config {
}
