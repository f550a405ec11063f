/*
 * Spring application event describing one change to a configuration key: whether it was deleted,
 * and its value before and after.
 */
package cn.britelor.starter.configclient.client;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class EnvChangeEvent extends ApplicationEvent {

    /**
     * Boxed, so it may be null; Lombok generates its getter as getIsDelete, which toString uses.
     */
    private final Boolean isDelete;

    private final String key;

    private final String newValue;

    private final String oldValue;

    public EnvChangeEvent(Object source, Boolean isDelete, String key, String newValue, String oldValue) {
        super(source);
        this.isDelete = isDelete;
        this.key = key;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    @Override
    public String toString() {
        return "EnvChangeEvent(isDelete=" + this.getIsDelete() + ", key=" + this.getKey() + ", newValue=" + this.getNewValue() + ", oldValue=" + this.getOldValue() + ")";
    }
}
