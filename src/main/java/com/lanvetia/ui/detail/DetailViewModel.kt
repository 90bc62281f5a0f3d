/*
 * Holds the mood list for the detail screen: at construction it takes the repository from the
 * application object and keeps that repository's mood LiveData, which moods exposes read-only.
 */
package com.lanvetia.ui.detail

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvetia.application.LanvetiaApplication
import com.lanvetia.data.LanvetiaRepository
import com.lanvetia.data.model.mood.MoodData

class DetailViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = "DetailViewModel"

    private var ltoRepository: LanvetiaRepository

    var token: MutableLiveData<String> = MutableLiveData()
    var mMoods: MutableLiveData<List<MoodData>> = MutableLiveData()
    var moodIds: MutableLiveData<String> = MutableLiveData()

    val moods: LiveData<List<MoodData>>
        get() = mMoods

    init {
        ltoRepository = (getApplication() as LanvetiaApplication).lanvetiaRepository
        // The cast throws ClassCastException if getMoods returns another LiveData type; the empty
        // field initializer value is replaced here.
        mMoods = ltoRepository.getMoods() as MutableLiveData<List<MoodData>>
    }
}
