// Stand-in for the platform's primary keys a list was opened to show (a link query).
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
