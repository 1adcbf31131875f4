package com.ixderia.sgsdk.adsdk.oneway;

public final class R {
    public static final class layout {
        public static final int mobvista_reward_activity_mvrewardvideo = 2130903253;

        public layout() {
        }
    }

    public static final class id {
        public static final int mobvista_reward_big = 2131558662;
        public static final int mobvista_reward_iv_finish_close = 2131558668;
        public static final int mobvista_reward_iv_icon = 2131558664;
        public static final int mobvista_reward_ll_loading = 2131558660;
        public static final int mobvista_reward_ll_starLevel = 2131558666;
        public static final int mobvista_reward_rl_finish_bottom = 2131558663;
        public static final int mobvista_reward_sound_switch = 2131558659;
        public static final int mobvista_reward_surfaceview = 2131558657;
        public static final int mobvista_reward_tv_appName = 2131558665;
        public static final int mobvista_reward_tv_cta = 2131558667;
        public static final int mobvista_reward_tv_sound = 2131558658;
        public static final int mobvista_rl_play_page = 2131558656;
        public static final int progressBar = 2131558661;

        public id() {
        }
    }

    public static final class drawable {
        public static final int mobvista_cm_backward = 2130837816;
        public static final int mobvista_cm_backward_disabled = 2130837817;
        public static final int mobvista_cm_backward_nor = 2130837818;
        public static final int mobvista_cm_backward_selected = 2130837819;
        public static final int mobvista_cm_end_animation = 2130837820;
        public static final int mobvista_cm_exits = 2130837821;
        public static final int mobvista_cm_exits_nor = 2130837822;
        public static final int mobvista_cm_exits_selected = 2130837823;
        public static final int mobvista_cm_forward = 2130837824;
        public static final int mobvista_cm_forward_disabled = 2130837825;
        public static final int mobvista_cm_forward_nor = 2130837826;
        public static final int mobvista_cm_forward_selected = 2130837827;
        public static final int mobvista_cm_head = 2130837828;
        public static final int mobvista_cm_highlight = 2130837829;
        public static final int mobvista_cm_progress = 2130837830;
        public static final int mobvista_cm_refresh = 2130837831;
        public static final int mobvista_cm_refresh_nor = 2130837832;
        public static final int mobvista_cm_refresh_selected = 2130837833;
        public static final int mobvista_cm_tail = 2130837834;
        public static final int mobvista_reward_close = 2130837835;
        public static final int mobvista_reward_download = 2130837836;
        public static final int mobvista_reward_full_star = 2130837837;
        public static final int mobvista_reward_full_while_star = 2130837838;
        public static final int mobvista_reward_half_star = 2130837839;
        public static final int mobvista_reward_shape_btn = 2130837840;
        public static final int mobvista_reward_shape_progress = 2130837841;
        public static final int mobvista_reward_sound_close = 2130837842;
        public static final int mobvista_reward_sound_open = 2130837843;

        public drawable() {
        }
    }

    public static final class color {
        public static final int mobvista_black = 2131492927;
        public static final int mobvista_reward_black = 2131492928;
        public static final int mobvista_reward_black_transparent = 2131492929;
        public static final int mobvista_reward_cta_color = 2131492930;
        public static final int mobvista_reward_gray = 2131492931;
        public static final int mobvista_reward_green = 2131492932;
        public static final int mobvista_reward_line_one_color = 2131492933;
        public static final int mobvista_reward_line_two_color = 2131492934;
        public static final int mobvista_reward_six_black_transparent = 2131492935;
        public static final int mobvista_reward_white = 2131492936;

        public color() {
        }
    }
}
