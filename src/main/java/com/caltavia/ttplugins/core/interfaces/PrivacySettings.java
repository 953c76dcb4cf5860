package com.caltavia.ttplugins.core.interfaces;

public interface PrivacySettings extends TTIDProvider {
}
