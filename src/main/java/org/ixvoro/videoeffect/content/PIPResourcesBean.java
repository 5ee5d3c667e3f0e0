package org.ixvoro.videoeffect.content;

import java.util.List;

/**
 * The PIP frame list as the material server gives it (and as assets/pip/local_materials.json holds
 * it): {"status", "data":[{"name", "conf":[{"uniqid", "is_rec", "material":{"name", "icon",
 * "data_zip"}}]}]}.
 */
public class PIPResourcesBean {
    private int status;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One group of frames.
     */
    public static class DataBean {
        private String name;
        private List<ConfBean> conf;

        public String getName() {
            return name;
        }

        public List<ConfBean> getConf() {
            return conf;
        }

        /**
         * One frame of the group.
         */
        public static class ConfBean {
            private String uniqid;
            private int is_rec;
            private MaterialBean material;

            public String getUniqid() {
                return uniqid;
            }

            public int getIs_rec() {
                return is_rec;
            }

            public MaterialBean getMaterial() {
                return material;
            }

            /**
             * The frame's name, icon and the zip that holds its config and images.
             */
            public static class MaterialBean {
                private String name;
                private String icon;
                private String data_zip;

                public String getName() {
                    return name;
                }

                public String getIcon() {
                    return icon;
                }

                public String getData_zip() {
                    return data_zip;
                }
            }
        }
    }
}
