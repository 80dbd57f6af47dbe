package pl.garbevio.m.comboclientmobile.tools;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import pl.garbevio.client.comboclientmobile.engine.BluetoothLeService;

/**
 * Splits a payload into 20-unit writes on a background thread. After each write it waits until
 * setAwaitingAck(false) signals the ack.
 */
public class BleChunkedSender
{
    protected Object lock = new Object();
    private boolean awaitingAck; //flag used by sending code to wait for ack after every packet

    public BleChunkedSender()
    {

    }

    private void sendTextPackets(BluetoothLeService service, BluetoothGattCharacteristic characteristic, String data)
    {
        // Holding the lock for the whole payload keeps concurrent sends from interleaving. A
        // second send waits until the first finishes or times out.
        synchronized (lock)
        {
            String str=data;
            int bytestosend;
            int offset=0;

            final int CHUNK=20; //max packet length
            // Example: 45 chars go out as 20, 20 and 5.
            while(offset<str.length())
            {
                bytestosend=CHUNK;
                if(str.length()-offset<CHUNK)
                    bytestosend=str.length()-offset;//last packet case

                awaitingAck=true;//must be before send, otherwise we get no ack flag - this means we are waiting for ack event
                service.writeString(characteristic,str.substring(offset,offset+bytestosend));

                Log.d("BLEGATTHELPER","packet size: "+str.substring(offset,offset+bytestosend).length());
                Log.d("BLEGATTHELPER","packet: "+str.substring(offset,offset+bytestosend));

                offset+=bytestosend;//prepare for next package

                try
                {
                    //await ack
                    int totalMs=0;
                    while(awaitingAck)//wait until the ack clears the flag
                    {
                        // Each packet gets 3000 ms (300 polls of 10 ms). On timeout the service is
                        // disconnected and the rest of the payload is dropped.
                        if(totalMs >= 3000)//timeout
                        {
                            service.disconnect();
                            return;//disconnect, exit now
                        }
                        //else keep waiting
                        Thread.sleep(10);
                        totalMs +=10;
                    }

                    // Even after an ack, 50 ms pass before the next packet.
                    Thread.sleep(50);//min sending interval
                }
                catch(Exception ex) { ex.printStackTrace(); }

            }
        }
    }

    private void sendBytePackets(BluetoothLeService service, BluetoothGattCharacteristic characteristic, byte[] dataStream)
    {
        synchronized (lock)
        {
            byte[] partialMsg;
            int bytestosend;
            int offset=0;

            final int CHUNK=20; //max packet length
            while(offset<dataStream.length)
            {
                bytestosend=CHUNK;
                if(dataStream.length-offset<CHUNK)
                    bytestosend=dataStream.length-offset;//last packet case

                awaitingAck=true;//must be before send, otherwise we get no ack flag - this means we are waiting for ack event
                // A fresh array per packet, so the last one holds only the remaining bytes.
                partialMsg=new byte[bytestosend];
                for(int i=0;i<bytestosend;i++)
                {
                    partialMsg[i]=dataStream[offset+i];
                }
                service.writeBytes(characteristic, partialMsg);

                offset+=bytestosend;//prepare for next package

                try
                {
                    //await ack
                    int totalMs=0;
                    while(awaitingAck)//wait until the ack clears the flag
                    {
                        if(totalMs >= 3000)//timeout
                        {
                            service.disconnect();
                            return;//disconnect, exit now
                        }
                        //else keep waiting
                        Thread.sleep(10);
                        totalMs +=10;
                    }

                    Thread.sleep(50);//min sending interval
                }
                catch(Exception ex) { } //interrupted: go on with the next packet

            }
        }

    }

    /**
     * Returns at once. Each call starts its own thread, and the shared lock orders the sends.
     */
    public void sendText(final BluetoothLeService service, final BluetoothGattCharacteristic characteristic, final String data)
    {
        Thread thread=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                sendTextPackets(service, characteristic, data);
            }
        });
        thread.start();
    }

    public void sendBytes(final BluetoothLeService service, final BluetoothGattCharacteristic characteristic, final byte[] data)
    {
        Thread thread=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                sendBytePackets(service, characteristic, data);
            }
        });
        thread.start();
    }

    /**
     * Pass false when the ack for the last packet arrives; that ends the wait in the sending
     * thread.
     */
    public void setAwaitingAck(boolean awaitingAck)
    {
        this.awaitingAck = awaitingAck;
    }

}
