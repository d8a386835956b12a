/*
 * Loads each listed MIDI resource into its own realized and prefetched Player at construction.
 * play starts a track and stop halts it. The object listens to every player, so losing the audio
 * device disables playback until the device returns. play starts a track only while both enabled
 * and ready are true and the player is prefetched or realized.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one MIDI player per track. Index numbers passed to play and stop match the order of
 * trackNames.
 */
public final class SoundPlayer implements PlayerListener
{
    private Player[] players;
    private VolumeControl[] volumeControls;
    private boolean ready;
    /**
     * This initializer also assigns trackNames. Because trackNames is declared later without an
     * initializer, the array stays in place; giving trackNames its own initializer would replace
     * it after this runs.
     */
    public int trackCount = (this.trackNames = new String[]
                             {
                                 "Intro.mid", "GameOver.mid", "Enter.mid", "Level.mid", "Explode.mid", "Bomb.mid", "Boss.mid", "Select.mid", "Ending.mid", "CollectPower.mid"
                             }).length;
    public String[] trackNames;
    public boolean enabled;

    public SoundPlayer()
    {
        // Playback stays disabled while the players are built, and both flags are set only after
        // every slot has been tried.
        this.enabled = false;
        this.initPlayers();
        this.enabled = true;
        this.ready = true;
    }

    private void initPlayers()
    {
        this.players = new Player[this.trackCount];
        this.volumeControls = new VolumeControl[this.trackCount];

        for (int i = 0; i < this.trackCount; ++i)
        {
            try
            {
                // A missing file or a creation failure leaves that slot null. play and stop then
                // skip it.
                InputStream stream = this.getClass().getResourceAsStream("/" + this.trackNames[i]);
                this.players[i] = Manager.createPlayer(stream, "audio/midi");
                if (this.players[i] != null)
                {
                    this.players[i].realize();
                    this.players[i].prefetch();
                    this.players[i].setLoopCount(1);
                }
            }
            catch (Exception e)
            {
            }

            if (this.players[i] != null)
            {
                this.players[i].addPlayerListener(this);
            }

            // For a null slot this call throws and is caught, so that slot's volume control stays
            // null.
            try
            {
                this.volumeControls[i] = (VolumeControl)this.players[i].getControl("VolumeControl");
            }
            catch (Exception e)
            {
            }
        }

    }

    public final void stop(int track)
    {
        // Only a started player is stopped. A failed stop is retried once, and a second failure is
        // ignored.
        if (this.players[track] != null && this.players[track].getState() == Player.STARTED)
        {
            try
            {
                this.players[track].stop();
            }
            catch (Exception e)
            {
                try
                {
                    this.players[track].stop();
                }
                catch (Exception e2)
                {
                }
            }

        }
    }

    public final void play(int track, int loops)
    {
        try
        {
            // Each request sets its own loop count: -1 loops without end, 1 plays once.
            if (loops != 0)
            {
                // A count of 0 leaves the player's previous loop count in place.
                this.players[track].setLoopCount(loops);
            }

            boolean playing = false;

            for (int i = 0; i < this.trackCount; ++i)
            {
                if (this.players[track] != null && this.players[track].getState() == Player.STARTED)
                {
                    playing = true;
                }
            }

            // A started track is not restarted. With a nonzero loop count, a null slot already
            // threw at setLoopCount and the outer catch ended the call.
            if (!playing && this.players[track] != null && this.enabled && this.ready)
            {
                try
                {
                    if (this.players[track].getState() == Player.PREFETCHED || this.players[track].getState() == Player.REALIZED)
                    {
                        this.players[track].start();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }

    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Device loss clears both flags, so play starts nothing until a device-available event
        // sets them again. Players that are already running are not stopped here.
        if (event == PlayerListener.DEVICE_UNAVAILABLE)
        {
            this.enabled = false;
            this.ready = false;
        }
        else if (event == PlayerListener.DEVICE_AVAILABLE)
        {
            this.enabled = true;
            this.ready = true;
        }

    }
}
