package cn.britelor.starter.configclient.common;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One changed entry of a change source: a key, its value, and whether the key was deleted.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigModel {

    private String key;

    private String value;

    /**
     * Boxed, so it may be null; unboxing it then throws NullPointerException.
     */
    private Boolean isDeleted;
}
