// Stand-in for the platform's hyperlink click listener: hears the click of a link in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
