// Stand-in for the account SDK's data of a second sign-in step; the stand-in never asks for one.
package com.xiaomi.accountsdk.account.data;

public class MetaLoginData {
}
