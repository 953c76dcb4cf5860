/*
 * Keywords are set as key-value pairs, the CPM is set as a float of its own, and the keywords are
 * read back as one string list.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/** Keywords the mediation adds to its ad requests. */
public interface TTPRequestKeywords {
    List<String> getKeywordsKeyValueList();

    void setKeywordForRequest(String keyword, String value);

    void setCpmKeywordForRequest(float cpm);
}
