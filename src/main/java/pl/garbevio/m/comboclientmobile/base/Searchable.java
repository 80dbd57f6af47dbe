/*
 * Items with an id that a search text can match against.
 */
package pl.garbevio.m.comboclientmobile.base;

public interface Searchable {

    long getId();

    boolean meetsCondition(CharSequence text);
}
