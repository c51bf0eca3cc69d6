package android.accounts;

parcelable AuthenticatorDescription;
