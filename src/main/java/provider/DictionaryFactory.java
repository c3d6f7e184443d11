package provider;

import com.github.houbb.opencc4j.support.datamap.IDataMap;
import com.github.houbb.opencc4j.support.datamap.impl.DataMaps;

import dict.Dictionary;

public final class DictionaryFactory {
    private DictionaryFactory() {
    }

    /**
     * Traditional to simplified, from opencc4j's dictionaries.
     */
    public static Dictionary create() {
        IDataMap data = DataMaps.defaults();
        return new Dictionary(data.tsPhrase(), data.tsChar());
    }
}
