/* Stand-in for the maker's common utilities: an object that releases what it holds. */
package ru.meldator.common.util;

public interface Disposable {

    void dispose();
}
