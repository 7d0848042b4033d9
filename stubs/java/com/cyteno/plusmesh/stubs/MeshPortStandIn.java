/*
 * Stand-in for a mesh port, the Bluetooth LE device the app finds and talks to; the device can't be
 * had here. Under Robolectric it advertises to the app's LE scan, takes the app's GATT connection,
 * offers the TX and RX services and answers the app's frames (FF 01 00 len id0 id1 payload) the way
 * SMPData and SMPCommand expect. It keeps the channel and volume written to it. Every reply is
 * posted to the main looper, never sent from inside the app's write.
 */
package com.cyteno.plusmesh.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.cyteno.plusmesh.data.SMPData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MeshPortStandIn {

    public final String address;
    public final String name;
    final byte[] productId;
    final byte[] version;
    public int channel;
    public int volume;

    /** When set, the port takes writes but answers none of them. */
    public boolean silent;
    /** When cleared, the RX service is missing from the services the app discovers. */
    public boolean rxService = true;
    /** The status byte of the reply to a channel or volume change. */
    public int changeStatus = 0;
    /** Every frame the app wrote to the RX characteristic, in order. */
    public final List<byte[]> written = new ArrayList<>();

    BluetoothGatt gatt;
    BluetoothGattCallback appCallback;
    BluetoothGattCharacteristic tx;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MeshPortStandIn(String address, String name, String productIdHex, byte[] version, int channel, int volume) {
        this.address = address;
        this.name = name;
        this.productId = SMPData.getByteArrayFromString(productIdHex);
        this.version = version;
        this.channel = channel;
        this.volume = volume;
    }

    /** A 62-byte advertising record: the marker 09 2B at bytes 5-6, the product id at bytes 7-8. */
    public byte[] scanRecord() {
        byte[] record = new byte[62];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 0x05;
        record[4] = (byte) 0xFF;
        record[5] = 0x09;
        record[6] = 0x2B;
        record[7] = productId[0];
        record[8] = productId[1];
        return record;
    }

    /** Answers the scans running now with this port's record. */
    public void advertise(BluetoothAdapter adapter) {
        advertise(adapter, scanRecord());
    }

    public void advertise(BluetoothAdapter adapter, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        appCallback = shadowOf(gatt).getGattCallback();

        BluetoothGattService txService = new BluetoothGattService(UUID.fromString(SMPData.SERVICE_TX_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(UUID.fromString(SMPData.CHARACTERISTIC_TX_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(SMPData.PARCEL_CCCD.getUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
        txService.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(txService);
        shadowOf(gatt).allowCharacteristicNotification(tx);

        if (rxService) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(SMPData.SERVICE_RX_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SMPData.CHARACTERISTIC_RX_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
        }

        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Delivered later, as a phone does, and no longer once the app has closed the gatt.
                mainHandler.post(() -> {
                    if (!shadowOf(g).isClosed()) appCallback.onConnectionStateChange(g, status, newState);
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                appCallback.onCharacteristicChanged(g, characteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
                if (!silent) mainHandler.post(MeshPortStandIn.this::sendKeepAlive);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                appCallback.onCharacteristicWrite(g, characteristic, status);
                final byte[] frame = characteristic.getValue().clone();
                written.add(frame);
                if (!silent) mainHandler.post(() -> answer(frame));
            }
        });

        shadowOf(gatt).notifyConnection(address);
    }

    void answer(byte[] frame) {
        int id = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        switch (id) {
            case 0x0502:
                notify(0x85, 0x02, version);
                break;
            case 0x0702:
                notify(0x87, 0x02, new byte[] {(byte) channel});
                break;
            case 0x0701:
                notify(0x87, 0x01, new byte[] {(byte) volume});
                break;
            case 0x0A02:
            case 0x0A01:
                int value = frame[6] & 0xFF;
                if (changeStatus == 0) {
                    if (id == 0x0A02) channel = value;
                    else volume = value;
                }
                notify(0x8A, frame[5], new byte[] {(byte) changeStatus});
                if (changeStatus == 0) {
                    mainHandler.post(() -> notify(0x0D, frame[5], new byte[] {(byte) value}));
                }
                break;
            default:
                // 8F FF, the answer to a keep-alive, needs nothing back.
                break;
        }
    }

    /** The keep-alive notification a connected port sends from time to time. */
    public void sendKeepAlive() {
        notify(0x0F, 0xFF, new byte[0]);
    }

    void notify(int id0, int id1, byte[] payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[2] = 0x00;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) id0;
        frame[5] = (byte) id1;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        sendNotification(frame);
    }

    /** Sends one raw notification value on the TX characteristic, while the link is up. */
    public void sendNotification(byte[] value) {
        if (!shadowOf(gatt).isConnected()) return;
        tx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
    }

    /** The port drops the link and goes silent. */
    public void dropLink() {
        silent = true;
        shadowOf(gatt).notifyDisconnection(address);
    }
}
