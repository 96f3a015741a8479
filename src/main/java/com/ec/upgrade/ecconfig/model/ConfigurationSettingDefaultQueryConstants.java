/*
 * Defines a class with no fields, methods or constants of its own.
 */
package com.ec.upgrade.ecconfig.model;

public class ConfigurationSettingDefaultQueryConstants {
}
