/*
 * Names an application together with its minimum and optimum version strings.
 */
package pl.garbevio.m.comboclientmobile.model;

public class ApplicationVersion {
    public String ApplicationName;
    public String ApplicationMinimumVersion;
    public String ApplicationOptimumVersion;
}
