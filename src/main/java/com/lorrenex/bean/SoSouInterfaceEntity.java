/*
 * Holds the parsed category answer: a list of top-level categories, each with its sub-categories
 * of id and name. The getters replace an absent list with an empty one, so callers can loop
 * without null checks.
 */
package com.lorrenex.bean;

import java.util.Collections;
import java.util.List;

/**
 * Answer of m=quancate: {"data":[{"id","name","sub_cate":[{"id","name"}]}]}. Missing lists read
 * as empty.
 */
public class SoSouInterfaceEntity {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data != null ? data : Collections.<DataBean>emptyList();
    }

    public static class DataBean {
        private List<SubCateBean> sub_cate;

        public List<SubCateBean> getSub_cate() {
            return sub_cate != null ? sub_cate : Collections.<SubCateBean>emptyList();
        }

        public static class SubCateBean {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
