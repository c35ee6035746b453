package app.linkage;

public class StringSites extends SiteBase {
}
