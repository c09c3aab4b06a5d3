/*
 * Models the city list answer: a status code and a data block holding an ArrayList of areas, each
 * with an id, name, pinyin letter, hot flag and level. Areas can also be built by hand, either
 * empty or with only a name, and every field has a setter for that purpose.
 */
package com.cynodor.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The city list (/v1/area/location/). Data and AreaArr are inner classes: the callers build them
 * as protocolLocation.new Data().new AreaArr().
 */
public class ProtocolLocation implements Serializable {
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public class Data implements Serializable {
        private ArrayList<AreaArr> areaArr;

        public ArrayList<AreaArr> getAreaArr() {
            return areaArr;
        }

        /**
         * As an inner class, a serialized AreaArr also writes out its enclosing Data and
         * ProtocolLocation, whole list included; both are Serializable, so the write succeeds but
         * carries far more than one row.
         */
        public class AreaArr implements Serializable {
            private String id;
            private String name;
            /** Pinyin of the name; its first letter files the city in the index. */
            private String letter;
            /** "1" for a hot city. */
            private String is_hot;
            private String level;

            /**
             * Leaves every field null until the setters fill it.
             */
            public AreaArr() {
            }

            /** A placeholder row of the city list, shown with only a name. */
            public AreaArr(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public String getId() {
                return id;
            }

            public String getLevel() {
                return level;
            }

            public String getLetter() {
                return letter;
            }

            public String getIs_hot() {
                return is_hot;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setLetter(String letter) {
                this.letter = letter;
            }

            public void setIs_hot(String is_hot) {
                this.is_hot = is_hot;
            }

            public void setLevel(String level) {
                this.level = level;
            }
        }
    }
}
