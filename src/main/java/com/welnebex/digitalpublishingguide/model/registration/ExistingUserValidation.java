package com.welnebex.digitalpublishingguide.model.registration;

/**
 * Success body of the customer check. Only its arrival matters; no field is read.
 */
public class ExistingUserValidation {
}
