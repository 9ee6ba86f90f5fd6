package com.ixtenex.vex123_ble

/* synthetic */ class FirmwareImageExternalSyntheticBackport1 {
}
