/*
 * Card stand-in (stubs/token): the Rutoken library librtpkcs11ecp.so is not to be had, and there is no
 * card. This file, linked against Debian's SoftHSM2, makes the stand-in: every C_ function is
 * SoftHSM2's except C_WaitForSlotEvent, which SoftHSM2 lacks. Here it answers as if a card were held
 * to the phone: the first slot whose token is initialised, or CKR_NO_EVENT when there is none.
 */
typedef unsigned long CK_ULONG;

#define CKR_OK 0x0UL
#define CKR_NO_EVENT 0x8UL
#define CKF_TOKEN_INITIALIZED 0x400UL
/* Offset of flags in CK_TOKEN_INFO: label[32], manufacturerID[32], model[16], serialNumber[16]. */
#define TOKEN_INFO_FLAGS_OFFSET 96
#define MAX_SLOTS 16

CK_ULONG C_GetSlotList(unsigned char tokenPresent, CK_ULONG *slots, CK_ULONG *count);
CK_ULONG C_GetTokenInfo(CK_ULONG slot, void *info);

CK_ULONG C_WaitForSlotEvent(CK_ULONG flags, CK_ULONG *slot, void *reserved) {
    CK_ULONG slots[MAX_SLOTS];
    CK_ULONG count = MAX_SLOTS;
    CK_ULONG info[64];
    (void) flags;
    (void) reserved;
    CK_ULONG rv = C_GetSlotList(1, slots, &count);
    if (rv != CKR_OK) {
        return rv;
    }
    for (CK_ULONG i = 0; i < count; i++) {
        if (C_GetTokenInfo(slots[i], info) == CKR_OK
                && (*(CK_ULONG *) ((unsigned char *) info + TOKEN_INFO_FLAGS_OFFSET) & CKF_TOKEN_INITIALIZED)) {
            *slot = slots[i];
            return CKR_OK;
        }
    }
    return CKR_NO_EVENT;
}
