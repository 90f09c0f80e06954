// Stand-in for the platform's flex pre-render listener: a flex field is about to show its items.
package kd.bos.form.field.events;

import kd.bos.form.flex.event.FlexControlMetaPreRenderEvent;

public interface FlexControlMetaPreRenderListener {
    void flexControlMetaPreRender(FlexControlMetaPreRenderEvent e);
}
