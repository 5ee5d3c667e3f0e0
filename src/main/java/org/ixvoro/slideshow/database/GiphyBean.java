package org.ixvoro.slideshow.database;

import java.util.List;

/**
 * A Giphy search or trending answer, read with Gson: the GIFs of one page, where the page starts
 * and how many it holds, and the status of the request.
 */
public class GiphyBean {
    private List<DataBean> data;
    private PaginationBean pagination;
    private MetaBean meta;

    public List<DataBean> getData() {
        return data;
    }

    public PaginationBean getPagination() {
        return pagination;
    }

    public MetaBean getMeta() {
        return meta;
    }

    public static class PaginationBean {
        private int count;
        private int offset;

        public int getCount() {
            return count;
        }

        public int getOffset() {
            return offset;
        }
    }

    public static class MetaBean {
        private int status;

        public int getStatus() {
            return status;
        }
    }

    public static class DataBean {
        private String id;
        private ImagesBean images;

        public String getId() {
            return id;
        }

        public ImagesBean getImages() {
            return images;
        }

        /**
         * The renditions of one GIF: the animated one 200 px wide and its first frame.
         */
        public static class ImagesBean {
            private ImageBean fixed_width;
            private ImageBean fixed_width_still;

            public ImageBean getFixed_width() {
                return fixed_width;
            }

            public ImageBean getFixed_width_still() {
                return fixed_width_still;
            }
        }

        public static class ImageBean {
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }
}
