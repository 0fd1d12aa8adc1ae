/*
 * Declares the engine's event callbacks as a plain class whose methods all have empty bodies. An
 * application extends it and overrides only the events it needs, and any method left alone ignores
 * its event. The events cover room state, stream lists, publish and play state and quality, sound
 * levels, attached messages, mix results, speed tests, audio route and network type.
 */
package com.valtavik.rtc;

import com.valtavik.rtc.entity.ChuangNetworkSpeedQuality;
import com.valtavik.rtc.entity.ChuangPlayStreamQuality;
import com.valtavik.rtc.entity.ChuangPublishStreamQuality;
import com.valtavik.rtc.entity.ChuangSoundLevel;
import com.valtavik.rtc.entity.ChuangStreamInfo;
import com.valtavik.rtc.enums.ChuangNetworkSpeedTestType;
import com.valtavik.rtc.enums.ChuangNetworkType;
import com.valtavik.rtc.enums.ChuangPlayState;
import com.valtavik.rtc.enums.ChuangPlayStreamEvent;
import com.valtavik.rtc.enums.ChuangPublishState;
import com.valtavik.rtc.enums.ChuangRoomState;
import com.valtavik.rtc.enums.ChuangStreamRotation;
import com.valtavik.rtc.enums.ChuangStreamState;
import com.valtavik.rtc.enums.ChuangStreamUpdateType;

import java.util.List;

 public class IChuangEventHandler {

    /**
     * The room, publish and play ...StateUpdate callbacks each pass an int errCode alongside the
     * enum state.
     */
    public void onRoomStateUpdate(String roomID, ChuangRoomState roomState, int  errCode){};

    public void onRoomStreamUpdate(String roomID, ChuangStreamUpdateType updateType, List<ChuangStreamInfo> streamList){};

    public void onPublishStreamStateUpdate(String streamID, ChuangPublishState streamState, int errCode){};

    public void onPublishStreamVideoSizeChanged(String streamID, int width, int height){};

    public void onPublishStreamQualityUpdate(String streamID, ChuangPublishStreamQuality quality){};

    public void onPlayStreamQualityUpdate(String streamID, ChuangPlayStreamQuality quality){};

    /**
     * Local capture reports a single ChuangSoundLevel, while remote levels arrive as an array in
     * one call.
     */
    public void onCaptureSoundLevelUpdate(ChuangSoundLevel capture){};

    public void onRemoteSoundLevelUpdate(ChuangSoundLevel[] remote){};

    public void onPlayStreamStateUpdate(String streamID, ChuangPlayState playState, int errCode){};

    public void onPlayStreamEvent(String streamId,ChuangPlayStreamEvent event){};

    public void onPlayStreamFirstVideo(String streamId){};

    public void onPlayStreamFirstAudio(String streamId){};

    /**
     * Unlike onPlayStreamStateUpdate, this play-stream callback carries no error code and uses
     * ChuangStreamState.
     */
    public void onPlayStreamStateChanged(String streamId, ChuangStreamState streamState){};

    public void onPlayStreamVideoSizeChanged(String streamId, int width, int height){}

    public void onPlayStreamVideoRotationChanged(String streamId, ChuangStreamRotation streamRotation){}

    public void onReceiveStreamAttchedMessage(String streamId, String data){}

    /**
     * Takes an int result code, the same shape as IChuangMixStreamCallback.mixStreamCallback.
     */
    public void onMixStreamResult(int chuangMixResultCode){}

    public void onNetworkSpeedTestQualityUpdate(ChuangNetworkSpeedQuality quality,
                                                ChuangNetworkSpeedTestType chuangNetworkSpeedTestType){};

    public void onAudioRouteChanged(int audioRoute){};

    public void onNetworkTypeChanged(ChuangNetworkType networkType){};
}
