import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 战绩记录
 */
public final class ScoreRecord
{
    /**
     * 最高分,最近得分
     */
    public int[] scores = {0,0};
    
    public String storeName = "";//record store name prefix
    public String playerName = "";
    public String phoneNumber = "";
    public String password = "";
    public String timestamp = "";//record creation time
    public short uploaded;
     
    /**
     * @param prefix openRecordStore prefix
     * @param name default player name, used when not empty
     */
    public ScoreRecord(String prefix,String name)
    {
        storeName = prefix;
        if (!name.equals(""))
        {
            playerName = name;
        }
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            // The store name is the caller's prefix joined to a fixed suffix; saveData() must build
            // the same name to reach this record.
            rs = RecordStore.openRecordStore(storeName+"1943SkyWar", true);
            // Only the first enumerated record is read; an empty store makes nextRecordId throw,
            // which leads to writing the default record below.
            re = rs.enumerateRecords(null, null, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);
            scores[0] = dis.readInt();//highest score
            scores[1] = dis.readInt();//recent score
            uploaded = dis.readShort();//uploaded
            // Fields are read in the exact order saveData() writes them: two ints, a short, then four
            // UTF strings. Changing one side without the other breaks every stored record.
            timestamp = dis.readUTF();
            playerName = dis.readUTF();
            phoneNumber = dis.readUTF();
            password = dis.readUTF();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            //no readable record: write a default one
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(scores[0]);//highest score
                dos.writeInt(scores[1]);//store recent score
                dos.writeShort(0);//not uploaded
                // The timestamp is the creation time in milliseconds as text, and saveData() rewrites
                // it unchanged.
                timestamp = new Date().getTime()+"";
                dos.writeUTF(timestamp);//timestamp
                dos.writeUTF(playerName);//playerName
                dos.writeUTF(phoneNumber);//phone number
                dos.writeUTF(password);//password
                dos.flush();
                dos.close();
                byte[] data = baos.toByteArray();
                // In a new store this becomes record 1, the id that saveData() overwrites.
                rs.addRecord(data, 0, data.length);
            }
            catch (Exception ex)
            {}
        }
        finally
        {
            if (rs != null) try {rs.closeRecordStore();} catch (Exception ex){}
        }
    }

    /**
     * save the score to the store; the highest score is only replaced when the new score is higher
     */
    public final void saveData(int newScore,int uploaded,String playerName,String phoneNumber)
    {
        // The highest score only rises; the recent score always takes the new value, even a lower
        // one.
        if (newScore > scores[0])
        {
            scores[0] = newScore;//highest score
        }
        scores[1] = newScore;
        // Short.parseShort throws if uploaded is outside the short range, and the catch below then
        // skips the write.
        this.uploaded = Short.parseShort(""+uploaded);
        this.playerName = playerName;
        this.phoneNumber = phoneNumber;
        RecordStore rs = null;
        try
        {
            //save the record
            rs = RecordStore.openRecordStore(storeName+"1943SkyWar", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(scores[0]);//highest score
            dos.writeInt(scores[1]);//store recent score
            dos.writeShort(this.uploaded);//uploaded
            dos.writeUTF(timestamp);//timestamp
            dos.writeUTF(this.playerName);//playerName
            dos.writeUTF(this.phoneNumber);//phone number
            dos.writeUTF(this.password);//password
            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            // Record id 1 is fixed; setRecord throws if that record is missing, and the save is
            // then dropped without notice.
            rs.setRecord(1, data, 0, data.length);
        }
        catch (Exception e)
        {}
        finally
        {
            if (rs != null) try {rs.closeRecordStore();} catch (Exception ex){}
        }
    }
}
