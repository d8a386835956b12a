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
    public String mode = "";
    public String extraInfo = "";
    public String timestamp = "";//record creation time
    public short level;
     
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
            // The store name is the caller's prefix joined to a fixed suffix; save() must build
            // the same name to reach this record.
            rs = RecordStore.openRecordStore(storeName+"1943SkyWar", true);
            // Only the first enumerated record is read; an empty store makes nextRecordId throw,
            // which leads to writing the default record below.
            re = rs.enumerateRecords(null, null, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);
            scores[0] = dis.readInt();//highest score
            scores[1] = dis.readInt();//recent score
            level = dis.readShort();//level
            // Fields are read in the exact order save() writes them: two ints, a short, then four
            // UTF strings. Changing one side without the other breaks every stored record.
            timestamp = dis.readUTF();
            playerName = dis.readUTF();
            mode = dis.readUTF();
            extraInfo = dis.readUTF();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            //no readable record: write a default one
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = null;
                dos = new DataOutputStream(baos);
                dos.writeInt(scores[0]);//highest score
                dos.writeInt(scores[1]);//store recent score
                dos.writeShort(0);//default level
                // The timestamp is the creation time in milliseconds as text, and save() rewrites
                // it unchanged.
                timestamp = new Date().getTime()+"";
                dos.writeUTF(timestamp);//timestamp
                dos.writeUTF(playerName);//playerName
                dos.writeUTF(mode);//mode
                dos.writeUTF(extraInfo);//extra
                dos.flush();
                dos.close();
                byte[] data = baos.toByteArray();
                // In a new store this becomes record 1, the id that save() overwrites.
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
    public final void saveData(int newScore,int level,String playerName,String mode)
    {
        // The highest score only rises; the recent score always takes the new value, even a lower
        // one.
        if (newScore > scores[0])
        {
            scores[0] = newScore;//highest score
        }
        scores[1] = newScore;
        // Short.parseShort throws if level is outside the short range, and the catch below then
        // skips the write.
        this.level = Short.parseShort(""+level);
        this.playerName = playerName;
        this.mode = mode;
        this.extraInfo = extraInfo;
        RecordStore rs = null;
        try
        {
            //save the record
            rs = RecordStore.openRecordStore(storeName+"1943SkyWar", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = null;
            dos = new DataOutputStream(baos);
            dos.writeInt(scores[0]);//highest score
            dos.writeInt(scores[1]);//store recent score
            dos.writeShort(this.level);//level
            dos.writeUTF(timestamp);//timestamp
            dos.writeUTF(this.playerName);//playerName
            dos.writeUTF(this.mode);//mode
            dos.writeUTF(this.extraInfo);//extra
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
